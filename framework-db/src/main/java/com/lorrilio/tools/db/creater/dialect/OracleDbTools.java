/*
 * Implements the Oracle form of the DbToolsAdapter operations: it reads a table's columns, primary
 * key and indexes from the current user's dictionary views, and it issues DDL to create tables,
 * add or modify columns and replace a primary key. On the read path, dictionary types become the
 * adapter's standard names (VARCHAR, INT, BIGINT, DECIMAL, TEXT and so on) through
 * getStandardDataType. On the write path, getColumnSQL turns those names back into Oracle types,
 * so the two mappings must stay in step. Table names in dictionary queries and quoted default
 * values go through escapeLiteral. Auto-increment columns are backed by a sequence and a trigger
 * whose SQL comes from SqlRunnerOracleTools.
 */
package com.lorrilio.tools.db.creater.dialect;

import com.lorrilio.boot.tools.sqlrunner.sql.SqlRunnerOracleTools;
import com.lorrilio.framework.boot.utils.core.NumberTools;
import com.lorrilio.framework.boot.utils.exception.BaseException;
import com.lorrilio.framework.boot.utils.utils.StringUtil;
import com.lorrilio.framework.boot.utils.utils.beans.BeanUtil;
import com.lorrilio.tools.db.GdDbVar;
import com.lorrilio.tools.db.bean.TablesFieldForm;
import com.lorrilio.tools.db.bean.TablesForm;
import com.lorrilio.tools.db.bean.TablesIndexForm;
import com.lorrilio.tools.db.creater.dialect.base.DbToolsAdapter;
import com.lorrilio.tools.db.tools.DbUtil;
import com.lorrilio.tools.db.tools.JdbcToolsRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OracleDbTools extends DbToolsAdapter {

	public OracleDbTools(JdbcToolsRunner runner) {
		super(runner);
	}

	@Override
	public List<TablesFieldForm> getTableFields(String dbname, String tableId) {
		// 主键ID
		List<String> pkids = getTablePkids(dbname, tableId);
		StringBuffer sb = new StringBuffer();
		sb.append(" SELECT ");
		sb.append("     a.column_name as field_Id,");
		sb.append("     a.data_type as Data_Type,");
		sb.append("     a.column_id as Order_No,");
		sb.append("     a.data_scale as Data_Precision,");
		sb.append("     a.data_length as Data_Length,");
		// Columns are read under swapped names: numLength receives data_precision and
		// dataPrecision receives data_scale. For NUMBER(10,2) that gives numLength 10 and
		// dataPrecision 2.
		sb.append("     a.Data_Precision as num_Length,");
		sb.append("     a.DATA_DEFAULT as default_Value,");
		sb.append("     case when a.nullable='Y' then 1 else 0 end as Is_Can_Null ");

		// user_tab_columns covers only the connected user's schema, so dbname plays no part here.
		// Table_Name is compared exactly, and Oracle stores unquoted names in uppercase, so
		// callers must pass the name as stored.
		sb.append(" FROM user_tab_columns a ");
		sb.append(" WHERE 1=1 ");
		sb.append(" and a.Table_Name='%s' ");
		sb.append(" ORDER BY column_id ");

		String sql = sb.toString();
		sql = String.format(sql, escapeLiteral(tableId));
		List<Map<String, Object>> list = runner.select(sql);

		String incrementFieldId = null;
		// Auto-increment detection runs only for a single-column key. Composite keys never get an
		// increment field.
		if (pkids.size() == 1) {
			// 查找主键是否为自增主键
			boolean b = DbUtil.isAutoIncFieldOracle(tableId, pkids.get(0), runner);
			if (b) {
				incrementFieldId = pkids.get(0);
			}
		}
		List<TablesFieldForm> result = new ArrayList<TablesFieldForm>();
		for (Map<String, Object> row : list) {
			TablesFieldForm field = convertField(tableId, pkids, incrementFieldId, row);
			result.add(field);
		}
		return result;
	}

	/**
	 * Maps one dictionary row onto a TablesFieldForm and fills the flags that the query cannot
	 * supply: primary, increment and the standard type.
	 */
	private TablesFieldForm convertField(String tableId, List<String> pkids, String incrementFieldId,
			Map<String, Object> row) {
		TablesFieldForm field = BeanUtil.map2Bean(row, TablesFieldForm.class);
		field.setTableId(tableId.toUpperCase());

		// 主键
		if (pkids.contains(field.getFieldId())) {
			field.setIsPrimary(1);
		} else {
			field.setIsPrimary(0);
		}
		// 自增
		if (null != incrementFieldId && incrementFieldId.equals(field.getFieldId())) {
			field.setIsIncrement(1);
		} else {
			field.setIsIncrement(0);
		}
		// 数值类型以精度作为长度
		if(NumberTools.isNotZero(field.getNumLength()))
		field.setDataLength(field.getNumLength());
		// 数据类型
		field.setDataType(getStandardDataType(field.getDataType(), field.getNumLength(), field.getDataPrecision()));
		return field;
	}

	@Override
	public String getStandardDataType(String dbDataType, Integer numLength, Integer prec) {
		dbDataType = dbDataType.toUpperCase();

		// Types already present in the standard set pass through unchanged.
		if (GdDbVar.DBDATATYPE.syst.contains(dbDataType)) {
			return dbDataType.toUpperCase();
		}
		if (dbDataType.equals("VARCHAR2") || dbDataType.equals("NVARCHAR2") || dbDataType.equals("RAW")) {
			return "VARCHAR";
		} else if (dbDataType.equals("DATE")) {
			return "DATETIME";
		} else if (dbDataType.startsWith("TIMESTAMP")) {
			return "TIMESTAMP";
		} else if (dbDataType.equals("CLOB") || dbDataType.equals("LONG")) {
			return "TEXT";
		} else if (dbDataType.equals("NUMBER")) {
			// Any scale above zero means fractional digits, so NUMBER(10,2) becomes DECIMAL
			// whatever its precision.
			if (null != prec && prec > 0) {
				return "DECIMAL";
			}
			// A NUMBER with no declared precision is read as BIGINT.
			if (NumberTools.isZero(numLength)) {
				return "BIGINT";
			}
			if (numLength == 9) {
				return "INT";
			}
			if (numLength == 5) {
				return "SMALLINT";
			}
			if (numLength == 26) {
				return "BIGINT";
			}
			// Precisions other than 9, 5 and 26, such as NUMBER(12), fall back to DECIMAL.
			return "DECIMAL";
		} else {
			// Any other Oracle type stops conversion with a BaseException that names the type. The
			// null return is never reached.
			BaseException.throwException("\u672a\u77e5\u6570\u636e\u7c7b\u578b[{}]", dbDataType);
		}
		return null;
	}

	/**
	 * 获取目标表主键ID集合
	 * 
	 * @param dbname  数据库用户名（表的所有者）
	 * @param tableId
	 * @return 主键字段名集合
	 */
	private List<String> getTablePkids(String dbname, String tableId) {

		dbname = dbname.toUpperCase();
		StringBuffer sb = new StringBuffer();
		sb.append("select b.column_name as COLUMN_NAME ");
		sb.append("from user_constraints a, user_cons_columns b ");
		sb.append("where a.table_name = b.table_name  ");
		sb.append("and a.constraint_name = b.constraint_name ");
		sb.append("and a.owner = b.owner ");
		// Only constraints of type 'P' (primary key) are joined to their columns. Unlike the
		// column query, this one also filters on owner, so dbname is uppercased to match the
		// dictionary.
		sb.append("and a.table_name='%s' ");
		sb.append("and a.constraint_type='P' ");
		sb.append("and a.owner='%s' ");

		String sql = sb.toString();
		sql = String.format(sql, escapeLiteral(tableId), escapeLiteral(dbname));

		// 获取列表
		List<Map<String, Object>> pkidList = runner.select(sql);

		// 获得主键
		List<String> pkids = new ArrayList<String>();
		for (Map<String, Object> m : pkidList) {
			pkids.add((String) m.get("COLUMN_NAME"));
		}
		return pkids;
	}

	@Override
	public void createNewTable(String dbname, TablesForm table) {
		// A table without columns or without a primary key column is rejected before any SQL runs.
		if (null == table.getFields() || table.getFields().isEmpty()) {
			BaseException.throwException("\u8868\u683c[{}]\u65e0\u5217", table.getTableId());
		}

		StringBuffer sb = new StringBuffer();
		sb.append("CREATE TABLE ").append(table.getTableId()).append("(");
		List<TablesFieldForm> columns = table.getFields();
		String pkids = "";
		for (int i = 0; i < columns.size(); i++) {
			TablesFieldForm column = columns.get(i);
			// Every column and the constraint clause end with a comma. The last comma is cut off
			// before the closing parenthesis is added.
			sb.append(getColumnSQL(column, null, false)).append(",");
			// 设置主键
			if (column.getIsPrimary().intValue() == 1) {
				if (StringUtil.isNull(pkids)) {
					pkids = column.getFieldId();
				} else {
					pkids += "," + column.getFieldId();
				}
			}
		}
		if (StringUtil.isNull(pkids)) {
			BaseException.throwException("\u8868[{}]\u65e0\u4e3b\u952e", table.getTableId());
		}
		// Keeps the constraint name within the 30-byte limit that applies to older Oracle
		// identifiers. For a 30-character table name, "PK_" plus the name is 33 bytes, so the
		// first 28 characters are kept and "_0" brings the result to 30. The PK_ prefix is also
		// what getTableIndexs skips.
		String pkName = String.format("PK_%s", table.getTableId());
		if (pkName.getBytes().length > 30) {
			pkName = pkName.substring(0, 28);
			pkName = pkName + "_0";
		}
		sb.append(String.format("constraint %s primary KEY (%s),", pkName, pkids));
		String sql = sb.toString();
		sql = sql.substring(0, sql.length() - 1) + ")";
		runner.executeSQL(sql);
		// 设置主键增长列
		TablesFieldForm incColumn = null;
		// The table already exists at this point, so a second increment column throws only after
		// the CREATE TABLE has run.
		for (int i = 0; i < columns.size(); i++) {
			TablesFieldForm column = columns.get(i);
			if (1 == column.getIsIncrement()) {
				if (null != incColumn) {
					BaseException.throwException("\u4e00\u4e2a\u8868\u53ea\u80fd\u6709\u4e00\u4e2a\u81ea\u589e\u5b57\u6bb5");
				}
				incColumn = column;
			}
			// Columns with no field name get no comment.
			if (StringUtil.isNull(column.getFieldName())) {
				continue;
			}
			String comment = this.getComment(column);
			sql = String.format("comment on column %s.%s is '%s'",
					table.getTableId(), column.getFieldId(), comment);
			runner.executeSQL(sql);
		}
		// The sequence and trigger are created only after the table exists, because the trigger
		// refers to it.
		if (null != incColumn)
			createIncrement(table, incColumn);
	}

	/**
	 * 创建自增长字段
	 * 
	 * @param table
	 * @param column
	 */
	private void createIncrement(TablesForm table, TablesFieldForm column) {
		createSequence(table);
		createTrigger(table, column);
	}

	/**
	 * 创建主键增长触发器
	 * 
	 * @param table
	 * @param column
	 */
	private void createTrigger(TablesForm table, TablesFieldForm column) {
		String temp = SqlRunnerOracleTools.getCreateTriggerSQL(table.getTableId(), column.getFieldId());
		runner.executeSQL(temp);
	}

	/**
	 * 创建主键增长序列
	 * 
	 * @param table
	 */
	private void createSequence(TablesForm table) {
		String sql = SqlRunnerOracleTools.getCreateSequenceSQL(table.getTableId());
		runner.executeSQL(sql);
	}

	public String getColumnSQL(TablesFieldForm item) {
		return getColumnSQL(item, null, false);
	}

	/**
	 * Produces the column clause used by CREATE TABLE, ADD and MODIFY. When dbfield is null the
	 * column is new. When isAlert is true, default values are left out.
	 */
	private String getColumnSQL(TablesFieldForm item, TablesFieldForm dbfield, boolean isAlert) {
		StringBuffer sb = new StringBuffer("    ");
		sb.append(item.getFieldId()).append(" ");
		if ("VARCHAR".equals(item.getDataType())) {
			sb.append(String.format("VARCHAR2(%d)", item.getDataLength()));
		} else if ("DATETIME".equals(item.getDataType())) {
			sb.append("DATE");
		} else if ("TIMESTAMP".equals(item.getDataType())) {
			sb.append("TIMESTAMP(3)");
		} else if ("BIGINT".equals(item.getDataType())) {
			sb.append("NUMBER(26)");
		} else if ("SMALLINT".equals(item.getDataType())) {
			sb.append("NUMBER(5)");
		} else if ("INT".equals(item.getDataType())) {
			sb.append("NUMBER(9)");
		} else if ("DECIMAL".equals(item.getDataType())) {
			// DECIMAL uses dataLength as precision and dataPrecision as scale: length 10 and
			// precision 2 give DECIMAL(10,2).
			Integer dl = item.getDataLength();
			Integer dp = item.getDataPrecision();
			sb.append(String.format("DECIMAL(%d,%d)", dl, dp));
		} else if ("LONGTEXT".equals(item.getDataType())
				|| "TEXT".equals(item.getDataType())) {
			sb.append("CLOB");
		} else {
			BaseException.throwException("\u672a\u77e5\u6570\u636e\u7c7b\u578b\uff1a{}", item.getDataType());
		}
		sb.append(" ");
		// 默认值
		if (!isAlert && StringUtil.isNotNull(item.getDefaultValue())) {
			// Numeric defaults are written bare. All other defaults are quoted, with embedded
			// quotes doubled.
			if (GdDbVar.DBDATATYPE.NUM_TYPE.contains(item.getDataType())) {
				sb.append(String.format(" default %s ", item.getDefaultValue()));
			} else {
				sb.append(String.format(" default '%s' ", escapeLiteral(item.getDefaultValue())));
			}
		}
		// 是否可空
		if (NumberTools.isZero(item.getIsCanNull())) {
			// When dbfield is present, a nullability clause is written only if the nullability
			// actually changes, because Oracle rejects a MODIFY that sets a column to the
			// nullability it already has.
			if (null != dbfield) {
				if (NumberTools.isNotZero(dbfield.getIsCanNull())) {// 只有当原字段是可空状态，新字段转换为非空状态才处理
					sb.append(" NOT NULL ");
				}
			} else {
				sb.append(" NOT NULL ");
			}
		} else {
			if (null != dbfield && NumberTools.isZero(dbfield.getIsCanNull())) {// 原字段是非空状态，新字段转换为可空时处理
				sb.append(" NULL ");
			}
		}
		return sb.toString();
	}

	@Override
	public List<TablesIndexForm> getTableIndexs(String dbName, String tableId) {
		StringBuffer sb = new StringBuffer();
		sb.append(" select ");
		sb.append("   a.index_name as INDEXID,");
		sb.append("   case when a.uniqueness='UNIQUE' then 1 else 0 end as ISUNIQUE,");
		sb.append("   b.column_name as FIELDID ");
		sb.append(" from user_indexes a ,user_ind_columns b");
		sb.append(" where a.table_name = b.table_name ");
		sb.append(" and a.index_name = b.index_name ");
		sb.append(" and a.table_name = '%s' ");
		sb.append(" order by b.column_position ");

		String sql = String.format(sb.toString(), escapeLiteral(tableId));
		// 查询list
		List<Map<String, Object>> list = runner.select(sql);
		// 数据转化
		Map<String, TablesIndexForm> indexs = new HashMap<String, TablesIndexForm>();
		List<TablesIndexForm> result = new ArrayList<TablesIndexForm>();
		for (Map<String, Object> map : list) {
			String indexId = (String) map.get("INDEXID");
			// 跳过主键
			if (indexId.startsWith("PK_")) {
				continue;
			}
			// 添加
			TablesIndexForm idx = indexs.get(indexId);
			if (null == idx) {
				idx = new TablesIndexForm();
				indexs.put(indexId, idx);
				idx.setIndexId(indexId);
				// oracle 转换
				Integer isUnique = Integer.parseInt(map.get("ISUNIQUE").toString());
				if (1 == isUnique) {
					idx.setIsUnique(1);
				} else {
					idx.setIsUnique(0);
				}
				result.add(idx);
			}
			String field = (String) map.get("FIELDID");
			String fields = idx.getFields();
			if (StringUtil.isNull(fields)) {
				fields = field;
			} else {
				fields += "," + field;
			}
			idx.setFields(fields);
		}
		return result;
	}

	@Override
	public void alterTableField(String tableId, TablesFieldForm field, TablesFieldForm dbfield) {
		// Oracle cannot MODIFY a column between VARCHAR2 and CLOB, so those two changes rebuild
		// the column. Every other change is a plain MODIFY. dbfield is compared with "TEXT"
		// because getStandardDataType reports CLOB as TEXT.
		if (("LONGTEXT".equals(field.getDataType()) || "TEXT".equals(field.getDataType()))
				&& "VARCHAR".equals(dbfield.getDataType())) {
			varchar2clob(tableId, field, dbfield);
		} else if ("VARCHAR".equals(field.getDataType())
				&& "TEXT".equals(dbfield.getDataType())) {
			clob2varchar(tableId, field, dbfield);
		} else {
			String sql = getColumnSQL(field, dbfield, true);
			// The ALTER uses the table id from the field form, while the comment below uses the
			// tableId argument.
			sql = String.format("ALTER TABLE %s modify %s", field.getTableId(), sql);
			runner.executeSQL(sql);
		}
		// comment on column CM.COM_ORG.ORG_ID is 'xxx'
		String comment = getComment(field);
		// A null comment from getComment means no comment statement is issued.
		if (null == comment) {
			return;
		}
		String sql = String.format("comment on column %s.%s is '%s'", tableId, field.getFieldId(), comment);
		runner.executeSQL(sql);
	}

	/**
	 * 转义SQL字符串常量中的单引号
	 * 
	 * @param value
	 * @return 转义后的字符串
	 */
	private static String escapeLiteral(String value) {
		if (null == value) {
			return null;
		}
		// Doubles each single quote so the value stays inside one SQL literal: O'Brien becomes
		// O''Brien. Null is returned as is.
		return value.replace("'", "''");
	}

	/**
	 * clob 转varchar 字段
	 * 
	 * @param tableId
	 * @param field
	 * @param dbfield
	 */
	private void clob2varchar(String tableId, TablesFieldForm field, TablesFieldForm dbfield) {
		// 查询是否有数据
		int c = count("select count(0) from " + tableId);
		String fieldId = field.getFieldId();
		if (c == 0) {
			// 删除字段
			dropTableColumn(tableId, fieldId);
			// 添加字段
			addTableField(tableId, field);
		} else {
			String bakColumnName = String.format("%s_BAK_", fieldId);
			// The quoted identifiers here are case-sensitive, so tableId and fieldId must match
			// the stored case exactly.
			String sql = "ALTER TABLE \"%s\" rename column \"%s\" to \"%s\"";
			sql = String.format(sql, tableId, fieldId, bakColumnName);
			runner.executeSQL(sql);
			// 添加字段：先加为可空列，复制数据后再设不可为空
			Integer isCanNull = field.getIsCanNull();
			// The new column is added as nullable because adding a NOT NULL column without a
			// default fails on a table that has rows. The caller's setting is restored on the form
			// right after.
			field.setIsCanNull(1);
			addTableField(tableId, field);
			field.setIsCanNull(isCanNull);
			// 把原数据更新到新字段
			sql = "update %s set %s = %s";
			sql = String.format(sql, tableId, fieldId, bakColumnName);
			runner.executeSQL(sql);
			// NOT NULL is applied only after the copy, once every row has a value.
			if (NumberTools.isZero(isCanNull)) {
				sql = String.format("ALTER TABLE %s modify %s NOT NULL", tableId, fieldId);
				runner.executeSQL(sql);
			}
			// 删除字段
			dropTableColumn(tableId, bakColumnName);
		}
	}

	/**
	 * varchar 转clob 字段
	 * 
	 * @param tableId
	 * @param field
	 * @param dbfield
	 */
	private void varchar2clob(String tableId, TablesFieldForm field, TablesFieldForm dbfield) {
		// 查询是否有数据
		int c = count("select count(0) from " + tableId);
		String fieldId = field.getFieldId();
		if (c == 0) {
			// 删除字段
			dropTableColumn(tableId, fieldId);
			// 添加字段
			addTableField(tableId, field);
		} else {
			String bakColumnName = String.format("%s_BAK_", fieldId);
			String sql = "ALTER TABLE \"%s\" rename column \"%s\" to \"%s\"";
			sql = String.format(sql, tableId, fieldId, bakColumnName);
			runner.executeSQL(sql);
			// 添加字段：先加为可空列，复制数据后再设不可为空
			Integer isCanNull = field.getIsCanNull();
			field.setIsCanNull(1);
			addTableField(tableId, field);
			field.setIsCanNull(isCanNull);
			// 把原数据更新到新字段
			sql = "update %s set %s = to_clob(%s)";
			sql = String.format(sql, tableId, fieldId, bakColumnName);
			runner.executeSQL(sql);
			if (NumberTools.isZero(isCanNull)) {
				sql = String.format("ALTER TABLE %s modify %s NOT NULL", tableId, fieldId);
				runner.executeSQL(sql);
			}
			// 删除字段
			dropTableColumn(tableId, bakColumnName);
		}
	}

	/**
	 * 删除表格的指定字段
	 * 
	 * @param tableName
	 * @param columnName
	 */
	private void dropTableColumn(String tableName, String columnName) {
		// DROP with a parenthesised, quoted name. As with the rename, the names are matched
		// case-sensitively.
		String sql = "ALTER TABLE \"%s\" DROP (\"%s\")";
		sql = String.format(sql, tableName, columnName);
		runner.executeSQL(sql);
	}

	@Override
	public void addTableField(String tableId, TablesFieldForm field) {
		// Adds a new column, then its comment. Defaults and NOT NULL are included because dbfield
		// is null and isAlert is false.
		String sql = getColumnSQL(field, null, false);
		sql = String.format("ALTER TABLE %s ADD %s", field.getTableId(), sql);
		runner.executeSQL(sql);
		// comment on column CM.COM_ORG.ORG_ID is 'xxx'
		String comment = getComment(field);
		if (null == comment) {
			return;
		}
		sql = String.format("comment on column %s.%s is '%s'", tableId, field.getFieldId(), comment);
		runner.executeSQL(sql);
	}

	@Override
	public void alertTablePkFields(String tableId, List<TablesFieldForm> pkids, boolean isHaveOldPkid) {
		String fields = "";
		for (TablesFieldForm field : pkids) {
			if (StringUtil.isNull(fields)) {
				fields = field.getFieldId();
			} else {
				fields = String.format("%s,%s", fields, field.getFieldId());
			}
		}
		String sql = "ALTER TABLE %s DROP PRIMARY KEY";
		if (isHaveOldPkid) {
			sql = String.format(sql, tableId);
			runner.executeSQL(sql);
		}
		String pkName = String.format("PK_%s", tableId);
		if (pkName.getBytes().length > 30) {
			pkName = pkName.substring(0, 28);
			pkName = pkName + "_0";
		}
		sql = "ALTER TABLE %s ADD CONSTRAINT %s PRIMARY KEY (%s)";
		sql = String.format(sql, tableId, pkName, fields);
		runner.executeSQL(sql);
	}
}
