/*
 * Checks DbUtil's URL builder against its two URL parsers, and the mapping between numeric type
 * codes, DBDialect, driver class names and Hibernate dialect names. check builds a URL for
 * localhost, asserts its prefix, then asserts what getIpAndPortFromUrl and getDbNameFromUrl
 * recover from it.
 */
package com.lorrilio.tools.db.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrilio.framework.boot.services.utils.datasource.DBDialect;
import com.lorrilio.framework.boot.utils.exception.BaseException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class DbUtilTest {

	@Test
	void buildsAndParsesUrls() {
		// 方言, 端口, 库名, 实例名 -> URL、ip:port[:实例]、库名
		check(DBDialect.MYSQL, null, "gd", null, "jdbc:mysql://localhost:3306/gd?", "localhost:3306", "gd");
		check(DBDialect.POSTGRESQL, 5433, "gd", null, "jdbc:postgresql://localhost:5433/gd", "localhost:5433", "gd");
		// For DM the parsed address carries the database name as a third segment.
		check(DBDialect.DM, null, "GD", null, "jdbc:dm://localhost:5236/GD?keywords=", "localhost:5236:GD", "GD");
		// SQL Server's address carries the instance name SQL1 as its third segment.
		check(DBDialect.SQLSERVER, 1433, "gd", "SQL1", "jdbc:sqlserver://localhost:1433;instanceName=SQL1;databaseName=gd;", "localhost:1433:SQL1", "gd");
		// Here the database name is null and the last argument ends up as the URL path;
		// getIpAndPortFromUrl rejects this oscar URL with BaseException.
		String url = DbUtil.getDbUrl(DBDialect.SHENTONG, "localhost", null, null, "OSRDB");
		assertEquals("jdbc:oscar://localhost:2003/OSRDB", url);
		assertThrows(BaseException.class, () -> DbUtil.getIpAndPortFromUrl(url));
	}

	@Test
	void oracleServiceNameUrlGivesHostAndPort() {
		String url = DbUtil.getDbUrl(DBDialect.ORACLE, "localhost", null, null, "orcl");
		// With a service name Oracle gets the thin "@host:port/service" form, which both parsers
		// can read.
		assertEquals("jdbc:oracle:thin:@localhost:1521/orcl", url);
		assertEquals("localhost:1521", DbUtil.getIpAndPortFromUrl(url));
		assertEquals("orcl", DbUtil.getDbNameFromUrl(url));
	}

	@Test
	void mapsTypeCodesToDriversAndDialects() {
		List<DBDialect> dialects = new ArrayList<>();
		// Codes 1 to 7 must each round-trip through DbUtil.getDbType.
		for (int code = 1; code <= 7; code++) {
			DBDialect d = DbUtil.getDBDialect(code);
			dialects.add(d);
			assertEquals(code, DbUtil.getDbType(d));
			// DBDialect.getDBDialect认出Hibernate方言名（达梦的DmOracleDialect不算Oracle）与驱动类名；GAUSS用PostgreSQL驱动
			assertEquals(d, DBDialect.getDBDialect(DbUtil.getHibernateDialect(code)));
			assertEquals(d == DBDialect.GAUSS ? DBDialect.POSTGRESQL : d, DBDialect.getDBDialect(DbUtil.getDbDriver(code)));
		}
		// The list fixes which dialect each code maps to, from 1 for MySQL to 7 for Shentong.
		assertEquals(Arrays.asList(DBDialect.MYSQL, DBDialect.ORACLE, DBDialect.SQLSERVER, DBDialect.DM, DBDialect.POSTGRESQL,
				DBDialect.GAUSS, DBDialect.SHENTONG), dialects);
		// A driver not in the enum and a null name both give UNKNOWN, while code 8 is out of range
		// and throws.
		assertEquals(DBDialect.UNKNOWN, DBDialect.getDBDialect("org.h2.Driver"));
		assertEquals(DBDialect.UNKNOWN, DBDialect.getDBDialect(null));
		assertThrows(BaseException.class, () -> DbUtil.getDBDialect(8));
	}

	private static void check(DBDialect d, Integer port, String db, String inst, String urlStart, String ipPort, String name) {
		String url = DbUtil.getDbUrl(d, "localhost", port, db, inst);
		assertTrue(url.startsWith(urlStart), url);
		assertEquals(ipPort, DbUtil.getIpAndPortFromUrl(url));
		assertEquals(name, DbUtil.getDbNameFromUrl(url));
	}
}
