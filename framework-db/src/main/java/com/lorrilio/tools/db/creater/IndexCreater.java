/*
 * Creates and drops table indexes on the configured database, choosing DDL syntax by the inherited
 * dialect. createTableIndex first confirms the table exists through dbToolsService. It then
 * compares the new index's columns with every existing index on the table. If any index already
 * covers the same column set, it stops. Otherwise it drops an index with the same name, if there
 * is one, and issues CREATE INDEX through the shared runner.
 */
package com.lorrilio.tools.db.creater;

import com.lorrilio.framework.boot.services.utils.datasource.DBDialect;
import com.lorrilio.framework.boot.utils.utils.StringUtil;
import com.lorrilio.tools.db.bean.DbConfig;
import com.lorrilio.tools.db.bean.TablesIndexForm;
import com.lorrilio.tools.db.creater.base.BaseDbCreater;

import java.sql.SQLException;
import java.util.List;

public class IndexCreater extends BaseDbCreater {

	public IndexCreater(DbConfig ds) {
		super(ds);
	}
	
	/**
	 * Oracle, DM, ShenTong, PostgreSQL and Gauss get "DROP INDEX name"; any other dialect gets
	 * "DROP INDEX name on table", the form the other vendors need.
	 */
	public void removeTableIndex(String dbName, String tableId, String indexId) {
		String sql = null;
		if(dialect == DBDialect.ORACLE || dialect == DBDialect.DM || dialect == DBDialect.SHENTONG ||
				dialect == DBDialect.POSTGRESQL || dialect == DBDialect.GAUSS){
			sql = String.format("DROP INDEX %s", indexId);
		}else {
			sql = String.format("DROP INDEX %s on %s", indexId, tableId);
		}
		log.info(sql);
		runner.executeSQL(sql);
	}
	/**
	 * A missing table or a failed existence check only logs and returns, so callers get no signal
	 * that nothing was created.
	 */
	public void createTableIndex(String dbName, TablesIndexForm idx) {
		
		try {
			boolean isHaveTable = dbToolsService.getIsHaveTable(dbName, idx.getTableId());
			if(!isHaveTable) {
				log.info("索引[{}]创建失败：数据表[{}]不存在",idx.getIndexId(),idx.getTableId());
				return;
			}
		} catch (SQLException e) {
			log.error(e.getMessage(), e);
			return;
		}
		
		List<TablesIndexForm> tableIndexs = dbToolsService.getTableIndexs(dbName, idx.getTableId());
		if(tableIndexs.size()>0) {
			// The entries of the list returned by getIndexFields are trimmed and upper-cased in
			// place, while null entries stay null; the CREATE statement below still uses
			// getFields, not this list.
			List<String> nfields = idx.getIndexFields();
			for(int i = 0 ; i< nfields.size(); i++) {
				String v = nfields.get(i);
				if(null != v) {
					nfields.set(i, v.trim().toUpperCase());
				}
			}
			
			// An existing index with the same columns counts as done even when its name differs,
			// so the requested name may never appear.
			for(TablesIndexForm dbidx : tableIndexs) {
				boolean b = isSameIndex(dbidx, nfields);
				if(b) {
					return;
				}
			}
			
			// Reached only when no equivalent index exists; dropping the same-named index first
			// keeps CREATE from colliding with it.
			for(TablesIndexForm dbidx : tableIndexs) {
				if(!StringUtil.equals(dbidx.getIndexId(), idx.getIndexId())) {
					continue;
				}
				/** 移除同名索引 **/
				removeTableIndex(dbName, idx.getTableId(), idx.getIndexId());
				break;
			}
		}
		
		// isUnique must be non-null because intValue is called on it; 1 gives "CREATE UNIQUE INDEX
		// IDX_A ON T(A,B)", and any other value gives "CREATE  INDEX …" with an empty modifier.
		String sql = String.format("CREATE %s INDEX %s ON %s(%s)",idx.getIsUnique().intValue()==1?"UNIQUE":"", idx.getIndexId(),idx.getTableId(),idx.getFields());
		log.info(sql);
		runner.executeSQL(sql);
	}
	/**
	 * Ignores column order and case: existing [b, a] matches requested [A, B]. The check only runs
	 * one way, so existing [A, A] also matches [A, B], and null existing entries are skipped.
	 */
	private boolean isSameIndex(TablesIndexForm idx, List<String> nfields){
		List<String> list = idx.getIndexFields();
		if(list.size()!= nfields.size()) {
			return false;
		}
		for(String c : list) {
			if(null == c) {
				continue;
			}
			if(!nfields.contains(c.toUpperCase().trim())) {
				return false;
			}
		}
		return true;
	}



}
