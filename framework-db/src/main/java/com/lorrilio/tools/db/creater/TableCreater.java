/*
 * Creates, alters or drops database tables so that they match a TablesForm description, through
 * the inherited dbToolsService, runner, dialect and log. createOrAlertTable creates a table that
 * does not exist yet, and otherwise hands it to alterTableField. alterTableField reads the live
 * columns once and classifies each requested field with compareField. It then adds or alters
 * columns, and rebuilds the primary key when the key column set differs. Nullable primary-key
 * fields are held back and altered only after the key has been rewritten.
 */
package com.lorrilio.tools.db.creater;

import com.lorrilio.framework.boot.services.utils.datasource.DBDialect;
import com.lorrilio.framework.boot.utils.exception.BaseException;
import com.lorrilio.framework.boot.utils.utils.StringUtil;
import com.lorrilio.tools.db.GdDbVar;
import com.lorrilio.tools.db.bean.DbConfig;
import com.lorrilio.tools.db.bean.TablesFieldForm;
import com.lorrilio.tools.db.bean.TablesForm;
import com.lorrilio.tools.db.creater.base.BaseDbCreater;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class TableCreater extends BaseDbCreater {
	
	public TableCreater(DbConfig ds) {
		super(ds);
	}
	
	public TableCreater(DbConfig ds,Connection connect ) {
		super(ds,connect);
	}
	
	/**
	 * Checks that the table exists first, so dropping a missing table does nothing instead of
	 * failing.
	 */
	public void dropTable(String dbname ,String tableId) throws SQLException {
		 boolean isHave = dbToolsService.getIsHaveTable(dbname, tableId);
		 if(!isHave) {
			 return;
		 }
		 // The table id goes into the statement text as given, with no quoting.
		 String sql = String.format("drop table %s",tableId);
		 log.info(sql);
		 runner.executeSQL(sql);
	}
	
	
	public void createOrAlertTable(String dbname ,TablesForm tf) throws SQLException {
		// An empty database name stops the whole operation before any lookup is made.
		if(StringUtil.isNull(dbname))  {
			 BaseException.throwException("数据库名称未设置");
		 }
		 boolean isHave = dbToolsService.getIsHaveTable(dbname, tf.getTableId());
		 if(!isHave) {
			 log.info("create table {} ...",tf.getTableId());
			 dbToolsService.createNewTable(dbname, tf);
			 return;
		 }
		 alterTableField(dbname,tf);
	}
	
	
	/**
	 * Reads the table's current columns and key once, and compares every requested field against
	 * that same snapshot; statements run in this method do not refresh it.
	 */
	private void alterTableField(String dbname, TablesForm tf)  {
		List<TablesFieldForm> dbtFields = dbToolsService.getTableFields(dbname,tf.getTableId());
		List<String> dbpkids = getTablePkids(dbtFields);
		List<TablesFieldForm> fields = tf.getFields();
		List<TablesFieldForm> afterAlerts = new ArrayList<>();
		String tbId = tf.getTableId();
		for(TablesFieldForm field : fields) {
			int i = compareField(field,dbtFields);
			if(0 == i) {
				continue;
			}
			String nwtp = field.getDataType();
			String fdId = field.getFieldId();
			if(1 == i) {
				log.info("add table {} field {} {}...",tbId,fdId,nwtp);
				dbToolsService.addTableField(tbId,field);
				continue;
			}
			// A changed field that is already in the database key and is requested as nullable is
			// deferred to afterAlerts. It is not altered here.
			if(dbpkids.contains(field.getFieldId())) {
				if(field.getIsCanNull()==1) {
					afterAlerts.add(field);
					continue;
				}
			}
			TablesFieldForm dbfield = getDbField(fdId,dbtFields);
			String dbt = dbfield.getDataType();
			log.info("alert table {} field {} {} -> {} ...",tbId,fdId,dbt,nwtp);
			dbToolsService.alterTableField(tbId,field,dbfield);
		}
		// The primary-key branch runs only when the requested key set differs from the live one.
		boolean isTablePkFieldChange = isTablePkFieldChange(fields,dbtFields);
		if(isTablePkFieldChange) {
			List<TablesFieldForm> pkids = getTablePkidFields(fields);
			for(TablesFieldForm field : pkids) {
				// The key fields are forced to NOT NULL and altered before alertTablePkFields
				// runs. This mutates the caller's field objects.
				if(field.getIsCanNull()==0) {
					continue;
				}
				field.setIsCanNull(0);
				TablesFieldForm dbfield = getDbField(field.getFieldId(),dbtFields);
				log.info("alert table {} field {} ...",tf.getTableId(),field.getFieldId());
				dbToolsService.alterTableField(tf.getTableId(),field,dbfield);
			}
			// The third argument tells the service whether the table already had a primary key.
			dbToolsService.alertTablePkFields(tf.getTableId(), pkids, !dbpkids.isEmpty());
			if(!afterAlerts.isEmpty()) {
				// The deferred nullable key fields are altered only after the new key is in place.
				for(TablesFieldForm field : afterAlerts) {
					TablesFieldForm dbfield = getDbField(field.getFieldId(),dbtFields);
					log.info("alert table {} field {} ...",tf.getTableId(),field.getFieldId());
					dbToolsService.alterTableField(tf.getTableId(),field,dbfield);
				}
			}
			
		}
	}
	

	
	/**
	 * Matches column ids case-insensitively and returns null when no column matches.
	 */
	private TablesFieldForm getDbField(String fieldId, List<TablesFieldForm> dbtFields) {
		for(TablesFieldForm item : dbtFields) {
			if(StringUtil.equalsIgnoreCase(item.getFieldId(), fieldId)) {
				return item;
			}
		}
		return null;
	}


	/**
	 * Compares the requested and live key sets. Order does not matter, but the contains check is
	 * case-sensitive. Example: requested [id, code] against live [id] differ in size, so the
	 * result is true.
	 */
	private boolean isTablePkFieldChange(List<TablesFieldForm> fields,List<TablesFieldForm> dbtFields) {
		List<String> pkids1 = getTablePkids(fields);
		List<String> pkids2 = getTablePkids(dbtFields);
		if(pkids1.size() != pkids2.size()) {
			return true;
		}
		for(String field : pkids1) {
			if(pkids2.contains(field)) {
				continue;
			}
			return true;
		}
		return false;
	}
	
	/**
	 * A null isPrimary counts as not primary; only the value 1 marks a key column.
	 */
	private List<String> getTablePkids(List<TablesFieldForm> fields) {
		List<String> result = new ArrayList<String>();
		for(TablesFieldForm field : fields) {
			if(null!=field.getIsPrimary()) {
				if(field.getIsPrimary()==1) {
					result.add(field.getFieldId());
				}
			}
		}
		return result;
	}
	
	private List<TablesFieldForm> getTablePkidFields(List<TablesFieldForm> fields) {
		List<TablesFieldForm> result = new ArrayList<TablesFieldForm>();
		for(TablesFieldForm field : fields) {
			if(null!=field.getIsPrimary()) {
				if(field.getIsPrimary()==1) {
					result.add(field);
				}
			}
		}
		return result;
	}

	/**
	 * 比较字段与数据库中已有字段
	 * @return
	 * 0 相同
	 * 1 新增
	 * 2 自增长变更
	 * 4 字段类型变更
	 * 5 字段can null变更
	 * 6 字段长变更
	 */
	private int compareField(TablesFieldForm field,List<TablesFieldForm> dbtFields) {
		for(TablesFieldForm fd : dbtFields) {
			if(!StringUtil.equalsIgnoreCase(field.getFieldId(), fd.getFieldId())) {
				continue;
			}
			// A requested isIncrement of 2 never counts as an auto-increment change, whatever the
			// database reports.
			if(field.getIsIncrement().intValue() != fd.getIsIncrement().intValue()){
				if(field.getIsIncrement().intValue() != 2) {
					return 2;
				}
			}
			String dbDataType = fd.getDataType();
			if(!StringUtil.equalsIgnoreCase(field.getDataType(), dbDataType)){
				// The SHENTONG dialect reports DATETIME columns as TIMESTAMP, so that pair counts
				// as unchanged and skips the later nullability and length checks.
				if(dialect == DBDialect.SHENTONG && field.getDataType().toUpperCase().equals("DATETIME") && dbDataType.equals("TIMESTAMP")) {
					return 0;
				}
				if(dialect == DBDialect.MYSQL) {
					return 4;
				}
				//PG/OG中  timestamp 和DATETIME都是一个类型,所以，不做处理
				if((dialect == DBDialect.POSTGRESQL || dialect == DBDialect.GAUSS) && "DATETIME".equals(field.getDataType())) {
					return 0;
				}
				// Outside MySQL, the only type mismatch that falls through to the later checks is
				// a requested LONGTEXT over a live TEXT column. Example: requested VARCHAR over a
				// live TEXT returns 4 here.
				if(!"TEXT".equals(fd.getDataType())) {
					return 4;
				}
				if(!"LONGTEXT".equals(field.getDataType())) {
					return 4;
				}
			}
			// Nullability is checked before length, so a field that changes both is reported as 5.
			if(field.getIsCanNull().intValue() != fd.getIsCanNull().intValue()){
				return 5;
			}
			//检查长度是否变更
			
			if(GdDbVar.DBDATATYPE.num1.contains(field.getDataType())) {
				return 0;
			}
			if(GdDbVar.DBDATATYPE.dates.contains(field.getDataType())) {
				return 0;
			}
			if(GdDbVar.DBDATATYPE.str1.contains(field.getDataType())) {
				return 0;
			}
			//检查长度
			if(GdDbVar.DBDATATYPE.str2.contains(field.getDataType())) {
				if(field.getDataLength().intValue() != fd.getDataLength().intValue()){
					return 6;
				}
				return 0;
			}
			// Types in num2 compare precision as well as length. Either difference yields 6.
			if(GdDbVar.DBDATATYPE.num2.contains(field.getDataType())) {
				if(field.getDataLength().intValue() != fd.getDataLength().intValue()){
					return 6;
				}
				if(field.getDataPrecision().intValue() != fd.getDataPrecision().intValue()){
					return 6;
				}
				return 0;
			}
			return 0;
		}
		// Reached only when no live column has the same id, ignoring case, so the field is treated
		// as new.
		return 1;
	}
	
}
