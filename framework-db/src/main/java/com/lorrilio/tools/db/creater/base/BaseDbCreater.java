/*
 * Resolves a DBDialect from the DbConfig device, builds a JdbcToolsRunner, then picks the matching
 * BaseDbTools implementation, which subclasses reach through the protected fields. Both
 * constructors set dialect and runner before initDbTools, because the chosen tools object is built
 * around that runner. close releases the runner.
 */
package com.lorrilio.tools.db.creater.base;

import com.lorrilio.framework.boot.core.components.BaseBusiness;
import com.lorrilio.framework.boot.services.utils.datasource.DBDialect;
import com.lorrilio.framework.boot.utils.exception.BaseException;
import com.lorrilio.tools.db.bean.DbConfig;
import com.lorrilio.tools.db.creater.dialect.DmDbTools;
import com.lorrilio.tools.db.creater.dialect.MsSqlDbTools;
import com.lorrilio.tools.db.creater.dialect.MySqlDbTools;
import com.lorrilio.tools.db.creater.dialect.OracleDbTools;
import com.lorrilio.tools.db.creater.dialect.PostgreDbTools;
import com.lorrilio.tools.db.creater.dialect.ShenTongDbTools;
import com.lorrilio.tools.db.creater.dialect.base.BaseDbTools;
import com.lorrilio.tools.db.tools.JdbcToolsRunner;

import java.sql.Connection;

/**
 * 数据库工具类父类
 */
public class BaseDbCreater extends BaseBusiness {
	// 数据库方言
	protected DBDialect dialect;
	// 连接执行器
	protected JdbcToolsRunner runner;
	// 基础数据库操作工具
	protected BaseDbTools dbToolsService;

	
	/**
	 * Opens its own runner from the config; an UNKNOWN dialect is rejected here, before any tools
	 * object is chosen.
	 */
	public BaseDbCreater(DbConfig ds) {
		runner = new JdbcToolsRunner(ds);
		dialect = DBDialect.getDBDialect(ds.getDevice());
		if (dialect == DBDialect.UNKNOWN) {
			BaseException.throwException("不支持当前数据库");
		}
		initDbTools();
	}

	/**
	 * Wraps a connection the caller supplies; the dialect is resolved first because the runner
	 * takes it as an argument.
	 */
	public BaseDbCreater(DbConfig ds, Connection connect) {
		dialect = DBDialect.getDBDialect(ds.getDevice());
		runner = new JdbcToolsRunner(connect, dialect, ds);
		initDbTools();
	}

	/**
	 * PostgreSQL and GAUSS share PostgreDbTools; any other dialect falls through to the exception
	 * branch.
	 */
	private void initDbTools() {
		if (dialect == DBDialect.MYSQL) {
			dbToolsService = new MySqlDbTools(runner);
		} else if (dialect == DBDialect.SQLSERVER) {
			dbToolsService = new MsSqlDbTools(runner);
		} else if (dialect == DBDialect.ORACLE) {
			dbToolsService = new OracleDbTools(runner);
		} else if (dialect == DBDialect.DM) {
			dbToolsService = new DmDbTools(runner);
		} else if (dialect == DBDialect.SHENTONG) {
			dbToolsService = new ShenTongDbTools(runner);
		} else if ((dialect == DBDialect.POSTGRESQL) || (dialect == DBDialect.GAUSS)) {
			dbToolsService = new PostgreDbTools(runner);
		} else {
			BaseException.throwException("不支持当前数据库1");
		}
	}
	
	public void close(){
		runner.close();
	}
}
