/*
 * Builds a CREATE VIEW statement for each enabled view definition, converts it for the current
 * dialect with SQLToolsAdapter and runs it. MySQL, Oracle, DM, ShenTong, PostgreSQL and Gauss use
 * CREATE OR REPLACE. SQL Server drops the old view first, and any other dialect is rejected. On a
 * PostgreSQL driver error with SQL state 42P16, the view is dropped and created again. If that
 * drop fails, manual recovery steps are logged before the error is thrown.
 */
package com.lorrilio.tools.db.creater;

import com.lorrilio.framework.boot.services.sql.SQLToolsAdapter;
import com.lorrilio.framework.boot.services.utils.datasource.DBDialect;
import com.lorrilio.framework.boot.utils.exception.BaseException;
import com.lorrilio.framework.boot.utils.utils.StringUtil;
import com.lorrilio.tools.db.bean.DbConfig;
import com.lorrilio.tools.db.bean.TablesViewForm;
import com.lorrilio.tools.db.creater.base.BaseDbCreater;

import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

public class ViewCreater extends BaseDbCreater {

	public ViewCreater(DbConfig ds) {
		super(ds);
	}
	
	public void createView(TablesViewForm form) {
		String sql = form.getViewSql();
		if(StringUtil.isNull(sql)) {
			return;
		}
		// Only a status of exactly 1 builds the view; null or any other value returns silently.
		if(null == form.getStatus()) {
			return;
		}
		if(1 != form.getStatus()) {
			return;
		}
		sql = sql.trim();
		// Removes a single trailing semicolon so the body can be embedded after AS.
		if(sql.endsWith(";")) {
			sql = sql.substring(0, sql.length()-1);
		}
		List<DBDialect> replaceDialects = Arrays.asList(DBDialect.MYSQL,DBDialect.ORACLE,DBDialect.DM,DBDialect.SHENTONG,DBDialect.POSTGRESQL,DBDialect.GAUSS);
		if(replaceDialects.contains(dialect)) {
			sql = String.format("CREATE OR REPLACE VIEW %s AS %s",form.getViewId(),sql);
		}
		else if(DBDialect.SQLSERVER == dialect) {
			removeView(form.getViewId());
			sql = String.format("CREATE VIEW %s AS %s",form.getViewId(),sql);
		}
		else {
			BaseException.throwException("暂不支持当前数据库创建视图");
		}
		SQLToolsAdapter sqla = new SQLToolsAdapter(dialect);
		sql = sqla.convert(sql);
		try {
			runner.executeSQLExcept(sql);
		} catch (SQLException e) {
			// Detects the PostgreSQL exception by its simple class name and reads getSQLState by
			// reflection, so the driver class is never referenced directly.
			if(e.getClass().getSimpleName().equals("PSQLException")) {
				try {
					Method method = e.getClass().getMethod("getSQLState");
					String code = (String)method.invoke(e);
					if(StringUtil.equals("42P16", code)) {
						try {
							removeView(form.getViewId());
						} catch (Exception e1) {
							log.error("==================================================");
							String msg = "= 删除视图[%s]失败可能是其他视图依赖了本视图，谷神升级程序已无法升级本视图，请手工升级本视图";
							log.error(String.format(msg, form.getViewId()));
							log.error("= 请执行如下步骤：");
							DbConfig dbc = runner.getDbc();
							String dbip = null != dbc? dbc.getIp() :"";
							String dbnm = null != dbc? dbc.getName() :"";
							msg = "= 1、用数据管理工具登录数据库[%s]，并选择正确的数据库[%s]";
							log.error(String.format(msg,dbip ,dbnm));
							log.error("= 2、执行级联删除视图语句，请注意：本语句会删除所有与本视图有关联的视图！");
							log.error(String.format("=   drop view %s cascade;",form.getViewId()));
							log.error("= 3、重启启动本程序，谷神服务会自动重新创建所有缺失的视图。");
							log.error("==================================================");
							msg = "删除视图[{}]失败可能是其他视图依赖了本视图，谷神升级程序已无法升级本视图，请手工升级本视图，错误原因：{}";
							BaseException.throwException(msg,form.getViewId(),e1.getMessage());
						}
						// The retry uses executeSQL instead of executeSQLExcept, so a second
						// failure is not routed back through this handler.
						runner.executeSQL(sql);
						return;
					}
				}
				catch (BaseException ex) {
					throw ex;
				}
				catch (Exception e1) {
				}
			}
			BaseException.throwException("[{}]:{}",sql,e.getMessage());
		}
	}
	
	/**
	 * Returns without doing anything when SQL Server, PostgreSQL or Gauss report no such view, and
	 * MySQL uses IF EXISTS. Other dialects run a plain DROP VIEW.
	 */
	public void removeView(String viewId) {
		String sql = String.format("DROP VIEW %s",viewId);
		if(DBDialect.MYSQL == dialect) {
			sql = String.format("DROP VIEW IF EXISTS %s",viewId);
		}
		if(DBDialect.SQLSERVER == dialect) {
			int c = runner.count("select count(1) from sys.views where name= ?",viewId);
			if(c==0) {
				return;
			}
		}
		if(DBDialect.POSTGRESQL == dialect|| DBDialect.GAUSS == dialect) {
			// The lowercased name is used only in the existence query; the drop statement keeps
			// the original case.
			viewId = viewId.toLowerCase();
			String countsql = "SELECT count(0)"
					+ " FROM information_schema.views"
					+ " WHERE "
					+ " table_name = ? and"
					+ " table_catalog = current_database()";
			int c = runner.count(countsql,viewId);
			if(c==0) {
				return;
			}
		}
		runner.executeSQL(sql);
	}
	
}
