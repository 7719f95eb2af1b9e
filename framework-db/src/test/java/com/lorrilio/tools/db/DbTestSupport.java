/*
 * Creates throwaway test databases. It connects to the gdtest database of the chosen dialect,
 * drops and recreates the named database, and returns a config that points at the new database.
 */
package com.lorrilio.tools.db;

import com.lorrilio.framework.boot.services.utils.datasource.DBDialect;
import com.lorrilio.tools.db.bean.DbConfig;
import com.lorrilio.tools.db.tools.DbUtil;
import com.lorrilio.tools.db.tools.JdbcToolsRunner;

import java.sql.Connection;
import java.sql.Statement;

/**
 * 测试库：MariaDB（MySQL方言）与PostgreSQL，均在127.0.0.1，用户gdtest/gdtest（见.ci/db-setup.sh）。
 */
public class DbTestSupport {

	/**
	 * 删除后重建数据库db，返回连接它的配置；kind为"mysql"或"postgresql"。
	 */
	public static DbConfig freshDb(String kind, String db) throws Exception {
		// "mysql" and "postgresql" are matched by substring and map to MYSQL and POSTGRESQL.
		DBDialect d = DBDialect.getDBDialect(kind);
		// Connects through the gdtest database, because the target is about to be dropped and may
		// not exist yet.
		try (Connection c = JdbcToolsRunner.connectToDb(config(d, "gdtest")); Statement s = c.createStatement()) {
			s.execute("drop database if exists " + db);
			s.execute("create database " + db);
		}
		return config(d, db);
	}

	private static DbConfig config(DBDialect d, String db) {
		DbConfig c = new DbConfig();
		c.setDbType(DbUtil.getDbType(d));
		c.setDevice(DbUtil.getDbDriver(d));
		c.setIp("127.0.0.1");
		c.setName(db);
		c.setUserName("gdtest");
		c.setPass("gdtest");
		// Port and instance name are passed as null, so only the host and database name shape the
		// URL.
		c.setUrl(DbUtil.getDbUrl(d, c.getIp(), null, db, null));
		return c;
	}
}
