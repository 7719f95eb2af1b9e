/*
 * Creates a scratch database for one test on local MariaDB or PostgreSQL as the gdtest user. It
 * keeps one connection open for loading the stub schema and for chained inserts, produces the
 * matching console form parameters, and drops the database on close. Use it with
 * try-with-resources or close it in teardown.
 */
package com.zalvario.debugger.apps;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.UUID;

/**
 * 测试用平台数据库：在 127.0.0.1 的 MariaDB 或 PostgreSQL 上新建一个库（库名带随机后缀），
 * 可载入 stubs/platform-db 的表结构、插入测试数据，close 时删除该库
 */
public class PlatformDb implements AutoCloseable {

	private final boolean postgres;
	/** 库名 */
	public final String name;
	private final Connection conn;

	public PlatformDb(boolean postgres, String prefix) throws SQLException {
		this.postgres = postgres;
		// Prefix, underscore and the first 8 characters of a random UUID, for example gd_basic_
		// followed by 8 hex characters. The name is spliced into SQL unquoted, so the prefix must
		// be a valid identifier.
		this.name = prefix + "_" + UUID.randomUUID().toString().substring(0, 8);
		admin("CREATE DATABASE " + name);
		conn = DriverManager.getConnection(url(name), "gdtest", "gdtest");
	}

	private String url(String db) {
		return postgres ? "jdbc:postgresql://127.0.0.1:5432/" + db : "jdbc:mysql://127.0.0.1:3306/" + db;
	}

	/**
	 * Runs CREATE and DROP over a fresh connection to the gdtest database, because neither can be
	 * run from a connection to the target database itself.
	 */
	private void admin(String sql) throws SQLException {
		try (Connection c = DriverManager.getConnection(url("gdtest"), "gdtest", "gdtest"); Statement st = c.createStatement()) {
			st.execute(sql);
		}
	}

	/** 载入平台数据库替身的表结构 */
	public PlatformDb loadSchema() throws Exception {
		String file = postgres ? "postgresql.sql" : "mariadb.sql";
		String script = new String(Files.readAllBytes(Paths.get("../stubs/platform-db", file)), StandardCharsets.UTF_8);
		try (Statement st = conn.createStatement()) {
			// Whole-line -- comments are stripped first, then the script is split on every
			// semicolon. The schema files must not contain a semicolon inside a statement or a
			// string literal.
			for (String sql : script.replaceAll("(?m)^--.*$", "").split(";")) {
				if (!sql.isBlank()) {
					st.execute(sql);
				}
			}
		}
		return this;
	}

	/** 插入一行：columns 为逗号分隔的列名，values 按顺序作为参数 */
	public PlatformDb insert(String table, String columns, Object... values) throws SQLException {
		// One placeholder per value; for example, three values give VALUES (?,?,?). Table and
		// column names are inserted as given.
		String sql = String.format("INSERT INTO %s (%s) VALUES (%s)", table, columns, String.join(",", Collections.nCopies(values.length, "?")));
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			ps.executeUpdate();
		}
		return this;
	}

	/** DbConfig 表单参数（查询串） */
	public String form() {
		// PostgreSQL yields dbType 5 with port 5432, otherwise dbType 1 with port 3306.
		// Credentials are always the gdtest pair.
		return String.format("dbType=%d&userName=gdtest&pass=gdtest&ip=127.0.0.1&port=%d&name=%s", postgres ? 5 : 1, postgres ? 5432 : 3306, name);
	}

	@Override
	public void close() throws SQLException {
		// The own connection is closed before the drop. On PostgreSQL, WITH (FORCE) also drops the
		// database while other sessions, such as the console's, are still connected.
		conn.close();
		admin("DROP DATABASE IF EXISTS " + name + (postgres ? " WITH (FORCE)" : ""));
	}
}
