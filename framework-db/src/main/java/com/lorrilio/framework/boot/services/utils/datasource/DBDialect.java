/*
 * Lists the database kinds the framework tells apart, and finds one from a driver or dialect class
 * name.
 */
package com.lorrilio.framework.boot.services.utils.datasource;

/**
 * 数据库方言
 */
public enum DBDialect {
	MYSQL, ORACLE, SQLSERVER, DM, SHENTONG, POSTGRESQL, GAUSS, UNKNOWN;

	/**
	 * 由JDBC驱动类名或Hibernate方言类名识别方言（见DbUtil.getDbDriver、getHibernateDialect），不区分大小写；
	 * 达梦的方言名DmOracleDialect含Oracle，所以先判断达梦。无法识别（含null）时返回UNKNOWN。
	 */
	public static DBDialect getDBDialect(String name) {
		String s = null == name ? "" : name.toLowerCase();
		// Checks run in order and the first match wins; for example, a name containing both gauss
		// and postgres maps to GAUSS.
		if (s.startsWith("dm.") || s.contains("dialect.dm")) {
			return DM;
		} else if (s.contains("gauss")) {
			return GAUSS;
		} else if (s.contains("postgres")) {
			return POSTGRESQL;
		} else if (s.contains("oscar") || s.contains("shentong")) {
			return SHENTONG;
		} else if (s.contains("sqlserver")) {
			return SQLSERVER;
		} else if (s.contains("oracle")) {
			return ORACLE;
		} else if (s.contains("mysql")) {
			return MYSQL;
		}
		return UNKNOWN;
	}
}
