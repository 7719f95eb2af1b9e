/*
 * Wraps one JDBC Connection and a ScriptRunner built on it to run queries, updates, counts and
 * transaction calls, turning SQLExceptions into BaseException messages that carry the SQL text. It
 * also reads database metadata into TablesForm objects. getDbTables lists the tables first, then
 * loadTableField, loadIndexInfo and loadFieldPkid fill those same objects through a map keyed by
 * upper-cased table id. DBDialect decides how catalog, schema and name arguments are cased and
 * passed to DatabaseMetaData. The metadata methods read dbc, so they need an instance built with a
 * DbConfig.
 */
package com.lorrilio.tools.db.tools;

import com.lorrilio.framework.boot.services.utils.datasource.DBDialect;
import com.lorrilio.framework.boot.utils.exception.BaseException;
import com.lorrilio.framework.boot.utils.utils.StringUtil;
import com.lorrilio.framework.boot.utils.utils.beans.BeanUtil;
import com.lorrilio.tools.db.bean.DbConfig;
import com.lorrilio.tools.db.bean.TablesFieldForm;
import com.lorrilio.tools.db.bean.TablesForm;
import com.lorrilio.tools.db.bean.TablesIndexForm;
import com.lorrilio.tools.db.tools.event.RowResultHandler;

import dm.jdbc.driver.DmdbBlob;
import dm.jdbc.driver.DmdbClob;
import dm.jdbc.driver.DmdbNClob;

import java.io.BufferedReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JdbcToolsRunner {

	/**
	 * Shared by runner and by every metadata call, so transaction settings and close() affect
	 * both.
	 */
	private Connection connect;
	private ScriptRunner runner;
	/**
	 * In the DbConfig constructor this is chosen from dbc.getDevice(), the same string that is
	 * loaded as the driver class.
	 */
	protected DBDialect dialect;
	/**
	 * Left null by the two-argument constructor; checkIsHaveTable, getDbTables and the loaders
	 * dereference it.
	 */
	private DbConfig dbc;

	public JdbcToolsRunner(DbConfig dbc) {
		try {
			this.dbc = dbc;
			// The connection must exist before ScriptRunner wraps it. On a driver or connect
			// failure close() releases whatever was opened (it returns at once if connect is still
			// null), then the error is reported through BaseException.
			this.initConnect(dbc);
			this.runner = new ScriptRunner(this.connect);
			dialect = DBDialect.getDBDialect(dbc.getDevice());
		} catch (ClassNotFoundException | SQLException e) {
			this.close();
			BaseException.throwException("初始化数据库连接失败：{}", e.getMessage());
		}
	}

	public JdbcToolsRunner(Connection connect, DBDialect d) {
		this(connect, d, null);
	}

	public JdbcToolsRunner(Connection connect, DBDialect d, DbConfig dbc) {
		this.connect = connect;
		this.runner = new ScriptRunner(connect);
		this.dialect = d;
		this.dbc = dbc;
	}

	/**
	 * Applies to the connection runner uses, so with auto-commit off every executeSQL, insert and
	 * delete joins the transaction that commit() or rollback() ends.
	 */
	public void setAutoCommit(boolean b) throws SQLException {
		this.connect.setAutoCommit(b);
	}

	/**
	 * 是否是自动提交
	 * 
	 * @return
	 * @throws SQLException
	 */
	public boolean isAutoCommit() throws SQLException {
		return this.connect.getAutoCommit();
	}

	public void commit() throws SQLException {
		this.connect.commit();
	}

	public void rollback() throws SQLException {
		this.connect.rollback();
	}

	/**
	 * Converts each row map with BeanUtil.map2Bean in list order. When StringUtil.isCollNull
	 * accepts the input, a new empty list is returned.
	 */
	public <T> List<T> map2list(List<Map<String, Object>> list, Class<T> clazz) {
		List<T> result = new ArrayList<>();
		if (StringUtil.isCollNull(list)) {
			return result;
		}
		for (Map<String, Object> item : list) {
			result.add(BeanUtil.map2Bean(item, clazz));
		}
		return result;
	}

	private void initConnect(DbConfig dbc) throws ClassNotFoundException, SQLException {
		// Loading the class by name lets DriverManager find the driver before the connection is
		// opened.
		Class.forName(dbc.getDevice());
		this.connect = DriverManager.getConnection(dbc.getUrl(), dbc.getUserName(), dbc.getPass());
	}

	/**
	 * 得到一个DB链接
	 * 
	 * @return
	 * @throws SQLException
	 * @throws ClassNotFoundException
	 */
	public static Connection connectToDb(DbConfig dbc) throws ClassNotFoundException, SQLException {
		Class.forName(dbc.getDevice());
		return DriverManager.getConnection(dbc.getUrl(), dbc.getUserName(), dbc.getPass());
	}

	/**
	 * 得到一个查询结果
	 * 
	 * @param sql
	 * @param args
	 * @return
	 */
	public List<Map<String, Object>> select(String sql, Object... args) {
		try {
			// On failure the BaseException message is the SQL in brackets followed by the driver
			// message, e.g. "[select 1]:msg".
			return runner.select(sql, args);
		} catch (SQLException e) {
			BaseException.throwException("[{}]:{}", sql, e.getMessage());
			return null;
		}
	}

	/**
	 * 得到一个查询结果
	 * 
	 * @param sql
	 * @param args
	 * @return
	 */
	public <T> List<T> select(String sql, Class<T> clazz, Object... args) {
		List<Map<String, Object>> list = select(sql, args);
		return this.map2list(list, clazz);
	}

	/**
	 * 简单的fetch操作
	 * 
	 * @param sql
	 * @param onRowResult
	 * @param args
	 * @throws SQLException
	 */
	public void fetch(String sql, RowResultHandler<Map<String, Object>> onRowResult, Object... args)
			throws SQLException {
		runner.fetch(sql, onRowResult, args);
	}

	/**
	 * 执行SQL语句
	 * 
	 * @param sql
	 * @param args
	 * @return
	 */
	public int executeSQL(String sql, Object... args) {
		try {
			// 去掉尾部的;号
			while (sql.endsWith(";")) {
				sql = sql.substring(0, sql.length() - 1);
				sql = sql.trim();
			}
			return runner.executeStatement(sql, args);
		} catch (SQLException e) {
			BaseException.throwException("[{}]:{}", sql, e.getMessage());
			return -1;
		}
	}

	/**
	 * 执行SQL语句,异常直接抛出
	 * 
	 * @param sql
	 * @param args
	 * @return
	 * @throws SQLException
	 */
	public int executeSQLExcept(String sql, Object... args) throws SQLException {
		// 去掉尾部的;号
		while (sql.endsWith(";")) {
			sql = sql.substring(0, sql.length() - 1);
			sql = sql.trim();
		}
		return runner.executeStatement(sql, args);
	}

	/**
	 * 查询count(*)的结果
	 * 
	 * @param sql
	 * @param args
	 * @return
	 */
	public int count(String sql, Object... args) {
		try {
			// The count value is read from the only column of the single expected row. A null
			// value or no rows gives 0, and the value's text is parsed, so a Long 42 gives 42.
			List<Map<String, Object>> result = runner.select(sql, args);
			if (result.size() > 1) {
				BaseException.throwException("count返回结果不唯一");
			}
			if (result.isEmpty()) {
				return 0;
			}
			Map<String, Object> item = result.get(0);
			// The first key in the row map's order; for a one-column count query it is the only
			// key.
			String k = item.keySet().iterator().next();
			Object v = item.get(k);
			if (null == v) {
				return 0;
			}
			return Integer.parseInt(v.toString());
		} catch (SQLException e) {
			BaseException.throwException("[{}]:{}", sql, e.getMessage());
			return 0;
		}
	}

	public int insert(String sql, Object bean) {
		try {
			// Binding of bean properties to the statement is left to ScriptRunner.insert; -1 is
			// returned only if BaseException.throwException returns.
			return runner.insert(sql, bean);
		} catch (SQLException e) {
			BaseException.throwException(e.getMessage());
		}
		return -1;
	}
	
	public int delete(String sql, Object bean) {
		try {
			return runner.delete(sql, bean);
		} catch (SQLException e) {
			BaseException.throwException(e.getMessage());
		}
		return -1;
	}

	/**
	 * 关闭资源
	 */
	public void close() {
		// Null-safe and silent on SQLException, so the constructor can call it after a partial
		// failure.
		try {
			if (null == connect) {
				return;
			}
			this.connect.close();
		} catch (SQLException e) {

		}
	}

	public Connection getConnect() {
		return this.connect;
	}

	public DBDialect getDialect() {
		return this.dialect;
	}

	/**
	 * Looks the field up by exact key first. Oracle Clob values are returned as text, or as the
	 * raw Clob if reading fails. DM Blob, Clob and NClob values are replaced by text, and a failed
	 * conversion keeps the original. If the exact key gives nothing StringUtil.isNotNull accepts,
	 * keys are scanned ignoring case, so "user_name" finds "USER_NAME". That fallback value is
	 * returned without LOB conversion. T is chosen by the caller's target type.
	 */
	public <T> T get(Map<String, Object> row, final String fieldId) {
		Object v = row.get(fieldId);
		if (DBDialect.ORACLE == this.dialect) {
			if (v instanceof Clob) {
				try {
					return (T) clobToString((Clob) v);
				} catch (Exception e) {
					return (T) v;
				}
			}
		}
		if (DBDialect.DM == dialect) {
			if (v instanceof DmdbBlob) {
				try {
					v = dmdbBlobToString((DmdbBlob) v);
				} catch (Exception e) {
				}
			}
			if (v instanceof DmdbClob) {
				try {
					v = dmdbClobToString((DmdbClob) v);
				} catch (Exception e) {
				}
			}
			if (v instanceof DmdbNClob) {
				try {
					v = dmdbNClobToString((DmdbNClob) v);
				} catch (Exception e) {
				}
			}
		}
		if (StringUtil.isNotNull(v)) {
			return (T) v;
		}
		for (String k : row.keySet()) {
			if (StringUtil.equalsIgnoreCase(fieldId, k)) {
				return (T) row.get(k);
			}
		}
		return null;
	}

	public String dmdbBlobToString(DmdbBlob o) {
		// Reads the driver object's data field directly and decodes it as UTF-8.
		byte[] data = o.data;
		return new String(data, StandardCharsets.UTF_8);
	}

	public String dmdbClobToString(DmdbClob o) {
		return o.data;
	}

	public String dmdbNClobToString(DmdbNClob o) {
		return o.data;
	}

	/**
	 * Returns "" for a null Clob or a null character stream. Lines are joined without their
	 * terminators, so the text "a\nb" comes back as "ab".
	 */
	public String clobToString(Clob clob) throws Exception {
		String res = "";
		if (clob != null && clob.getCharacterStream() != null) {
			Reader io = clob.getCharacterStream();
			BufferedReader br = new BufferedReader(io);
			String s = br.readLine();
			StringBuffer sb = new StringBuffer();
			while (s != null) {
				sb.append(s);
				s = br.readLine();
			}
			res = sb.toString();
		}

		return res;
	}

	/**
	 * Returns true when getTables reports at least one TABLE row. Oracle and SHENTONG search the
	 * upper-cased user name as schema. PostgreSQL and Gauss lower-case both the database name and
	 * the table id. Any other dialect, DM included here, passes the database name as catalog and
	 * tableId unchanged. tableId is a JDBC name pattern, so '_' and '%' match as wildcards.
	 */
	public boolean checkIsHaveTable(String tableId) throws SQLException {
		DatabaseMetaData dmd = this.connect.getMetaData();
		ResultSet rs = null;
		/**
		 * 如果中间有问题，会报错
		 */
		while (true) {
			if (DBDialect.ORACLE == dialect || DBDialect.SHENTONG == dialect) {
				rs = dmd.getTables(null, dbc.getUserName().toUpperCase(), tableId, new String[] { "TABLE" });
				break;
			}
			if (DBDialect.POSTGRESQL == dialect || DBDialect.GAUSS == dialect) {
				String dbName = dbc.getName();
				if (StringUtil.isNull(dbName)) {
					BaseException.throwException("数据库名称必须填写");
				}
				tableId = tableId.toLowerCase();
				rs = dmd.getTables(dbName.toLowerCase(), null, tableId, new String[] { "TABLE" });
				break;
			}
			String dbName = dbc.getName();
			if (StringUtil.isNull(dbName)) {
				BaseException.throwException("数据库名称必须填写");
			}
			rs = dmd.getTables(dbName, null, tableId, new String[] { "TABLE" });
			break;
		}
		try {
			return rs.next();
		} finally {
			rs.close();
		}

	}

	/**
	 * 获取数据库中所有的表信息
	 * 
	 * @return
	 * @throws SQLException
	 */
	public List<TablesForm> getDbTables() throws SQLException {
		// Each entry starts with empty field and index lists and an upper-cased table id, and
		// views get isView 1. Fields must be loaded before primary keys because loadFieldPkid
		// marks fields that already exist. Indexes are attached by table id independently.
		ResultSet rs = null;
		List<TablesForm> result = new ArrayList<>();
		Map<String, TablesForm> tablemap = new HashMap<>();
		DatabaseMetaData dmd = this.connect.getMetaData();
		try {
			/**
			 * 1取得所有的表信息
			 */
			while (true) {
				if (DBDialect.ORACLE == dialect || DBDialect.DM == dialect || DBDialect.SHENTONG == dialect) {
					rs = dmd.getTables(null, dbc.getUserName().toUpperCase(), null, new String[] { "TABLE", "VIEW" });
					break;
				}
				if (DBDialect.POSTGRESQL == dialect || DBDialect.GAUSS == dialect) {
					String dbName = dbc.getName();
					if (StringUtil.isNull(dbName)) {
						BaseException.throwException("数据库名称必须填写");
					}
					dbName = dbName.toLowerCase();
					rs = dmd.getTables(dbName, null, null, new String[] { "TABLE", "VIEW" });
					break;
				}
				String dbName = dbc.getName();
				if (StringUtil.isNull(dbName)) {
					BaseException.throwException("数据库名称必须填写");
				}
				rs = dmd.getTables(dbName, null, null, new String[] { "TABLE", "VIEW" });
				break;
			}
			while (rs.next()) {
				// Columns 2, 3 and 4 of getTables are TABLE_SCHEM, TABLE_NAME and TABLE_TYPE by
				// the JDBC contract.
				String schema = rs.getString(2);
				String tableId = rs.getString(3);
				String type = rs.getString(4);
				// SQL Server keeps only the dbo schema; the column and index loaders apply the
				// same filter so all three agree.
				if (DBDialect.SQLSERVER == this.dialect) {
					if (!StringUtil.equalsIgnoreCase(schema, "dbo")) {
						continue;
					}
				}
				// Upper-casing here is the key contract: later loaders upper-case the names they
				// read before looking in tablemap.
				tableId = tableId.toUpperCase();
				TablesForm tf = new TablesForm();
				tf.setFields(new ArrayList<>());
				tf.setIndexs(new ArrayList<>());
				tf.setTableId(tableId);
				tf.setIsView("VIEW".equals(type) ? 1 : 0);
				result.add(tf);
				tablemap.put(tableId, tf);
			}
		} finally {
			if (null != rs) {
				rs.close();
			}
		}
		/**
		 * 2得到所有的字段信息
		 */
		loadTableField(tablemap);
		/**
		 * 3初始化所有的索引到表中
		 */
		loadIndexInfo(tablemap);
		for (String tableId : tablemap.keySet()) {
			TablesForm table = tablemap.get(tableId);
			loadFieldPkid(table);
		}
		return result;
	}

	/**
	 * 标记表的主键字段
	 * 
	 * @param table
	 * @throws SQLException
	 */
	private void loadFieldPkid(TablesForm table) throws SQLException {
		// Tables with no loaded fields are skipped, which also avoids a metadata call with nothing
		// to mark.
		if (null == table) {
			return;
		}
		if (null == table.getFields() || table.getFields().isEmpty()) {
			return;
		}
		ResultSet rs = null;
		DatabaseMetaData dmd = this.connect.getMetaData();

		// fieldmap keys are upper-cased field ids, so key column names are upper-cased for the
		// lookup below.
		Map<String, TablesFieldForm> fieldmap = BeanUtil.list2map(table.getFields(), "fieldId");
		try {
			/**
			 * 3找到字段的主键索引
			 */
			while (true) {
				if (DBDialect.ORACLE == dialect || DBDialect.DM == dialect || DBDialect.SHENTONG == dialect) {
					String dbun = dbc.getUserName().toUpperCase();
					// Table ids were upper-cased by getDbTables, which fits Oracle's stored case.
					// PostgreSQL and Gauss lower them back below.
					rs = dmd.getPrimaryKeys(null, dbun, table.getTableId());
					break;
				}
				if (DBDialect.POSTGRESQL == dialect || DBDialect.GAUSS == dialect) {
					String dbName = dbc.getName().toLowerCase();
					String tableId = table.getTableId();
					rs = dmd.getPrimaryKeys(dbName, null, tableId.toLowerCase());
					break;
				}
				String dbName = dbc.getName();
				rs = dmd.getPrimaryKeys(dbName, null, table.getTableId());
				break;
			}
			// Key columns not found among the loaded fields are ignored; a composite key marks
			// each of its columns with isPrimary 1.
			while (rs.next()) {
				String COLUMN_NAME = rs.getString("COLUMN_NAME");
				TablesFieldForm field = fieldmap.get(COLUMN_NAME.toUpperCase());
				if (null == field) {
					continue;
				}
				field.setIsPrimary(1);
			}
		} finally {
			if (null != rs) {
				rs.close();
			}
		}

	}

	/**
	 * 得到所有的列信息
	 * 
	 * @param tablemap
	 * @throws SQLException
	 */
	private void loadTableField(Map<String, TablesForm> tablemap) throws SQLException {
		// Issues one getColumns over the whole schema or catalog rather than one per table. Rows
		// for tables outside tablemap are skipped.
		ResultSet rs = null;
		DatabaseMetaData dmd = this.connect.getMetaData();
		try {
			while (true) {
				if (DBDialect.ORACLE == dialect || DBDialect.DM == dialect || DBDialect.SHENTONG == dialect) {
					rs = dmd.getColumns(null, dbc.getUserName().toUpperCase(), null, null);
					break;
				}
				if (DBDialect.POSTGRESQL == dialect || DBDialect.GAUSS == dialect) {
					String dbName = dbc.getName();
					rs = dmd.getColumns(dbName.toLowerCase(), null, null, null);
					break;
				}
				String dbName = dbc.getName();
				rs = dmd.getColumns(dbName, null, null, null);
				break;
			}
			while (rs.next()) {
				String schema = rs.getString("TABLE_SCHEM");

				if (DBDialect.SQLSERVER == this.dialect) {
					if (!StringUtil.equalsIgnoreCase(schema, "dbo")) {
						continue;
					}
				}
				String tableName = rs.getString("TABLE_NAME");
				tableName = tableName.trim().toUpperCase();
				TablesForm table = tablemap.get(tableName);
				if (null == table) {
					continue;
				}

				TablesFieldForm item = new TablesFieldForm();
				String fdId = rs.getString("COLUMN_NAME");
				// A null column name becomes "", which still gets added as a field.
				fdId = null == fdId ? "" : fdId.toUpperCase();
				item.setFieldId(fdId);
				String typeName = rs.getString("TYPE_NAME"); // 类型名称
				// getInt returns 0 for SQL NULL, so a missing DECIMAL_DIGITS is stored as
				// precision 0.
				int columnSize = rs.getInt("COLUMN_SIZE"); // 列大小
				int DECIMAL_DIGITS = rs.getInt("DECIMAL_DIGITS"); // 小数位
				int NULLABLE = rs.getInt("NULLABLE"); // 是否可以为空

				int dataType = rs.getInt("DATA_TYPE");

				item.setDataPrecision(DECIMAL_DIGITS);
				item.setDataLength(columnSize);
				item.setTableId(tableName);
				// A driver type name of exactly "TIMESTAMP" is kept. Otherwise DATA_TYPE is
				// mapped, e.g. an Oracle NUMBER(10,0) reported as NUMERIC with size 10 and scale 0
				// becomes BIGINT. An unmapped code keeps the driver's name and prints it.
				if (!typeName.equals("TIMESTAMP")) {
					String name = getSqlTypeName(dataType, item.getDataLength(), item.getDataPrecision());
					if (null != name) {
						typeName = name;
					} else {
						System.out.println(typeName);
					}
				}
				item.setDataType(typeName);
				// isCanNull is 0 exactly when the driver reports columnNoNulls (0), otherwise 1.
				item.setIsCanNull(NULLABLE == 0 ? 0 : 1);
				table.getFields().add(item);
			}
		} finally {
			if (null != rs) {
				rs.close();
			}
		}
	}

	/**
	 * MySQL and Oracle read their own dictionary views. PostgreSQL's getIndexInfo needs a table
	 * name, so it is asked table by table; other dialects use getIndexInfo over the whole catalog.
	 */
	private void loadIndexInfo(Map<String, TablesForm> tablemap) throws SQLException {
		if (DBDialect.MYSQL == dialect) {
			loadMysqlIndexInfo(tablemap);
			return;
		}
		if (DBDialect.ORACLE == dialect) {
			loadOracleIndexInfo(tablemap);
			return;
		}
		if (DBDialect.POSTGRESQL == dialect || DBDialect.GAUSS == dialect) {
			for (String tableId : tablemap.keySet()) {
				loadIndexInfo(tablemap, tableId.toLowerCase());
			}
			return;
		}
		// A null table name asks getIndexInfo for every table in the catalog named by
		// dbc.getName().
		loadIndexInfo(tablemap, null);
	}

	private void loadIndexInfo(Map<String, TablesForm> tablemap, String tableId) throws SQLException {
		ResultSet rs = null;
		DatabaseMetaData dmd = this.connect.getMetaData();
		try {
			while (true) {
				String dbName = dbc.getName();
				// unique=false returns non-unique indexes too, and approximate=false asks for
				// exact data. JDBC orders rows by NON_UNIQUE, TYPE, INDEX_NAME and
				// ORDINAL_POSITION, so each index's columns arrive in position order.
				rs = dmd.getIndexInfo(dbName, null, tableId, false, false);
				break;
			}
			while (rs.next()) {
				String schema = rs.getString("TABLE_SCHEM");
				if (DBDialect.SQLSERVER == this.dialect) {
					if (!StringUtil.equalsIgnoreCase(schema, "dbo")) {
						continue;
					}
				}
				String tableName = rs.getString("TABLE_NAME");
				tableName = tableName.trim().toUpperCase();
				TablesForm table = tablemap.get(tableName);
				if (null == table) {
					continue;
				}
				String indexId = rs.getString("INDEX_NAME");
				// 表统计行（tableIndexStatistic）没有索引名，不是索引
				if (null == indexId) {
					continue;
				}
				String COLUMN_NAME = rs.getString("COLUMN_NAME");
				// Index names are matched only within their own table, so one name used on two
				// tables yields two separate entries.
				TablesIndexForm item = this.findIndex(indexId, table.getIndexs());
				if (null == item) {
					item = new TablesIndexForm();
					item.setTableId(tableName);
					item.setStatus(1);
					item.setIndexId(indexId);
					// NON_UNIQUE is a boolean column (PostgreSQL returns t/f, which getInt rejects).
					boolean NON_UNIQUE = rs.getBoolean("NON_UNIQUE");
					item.setIsUnique(NON_UNIQUE ? 0 : 1);
					item.setFields(COLUMN_NAME);
					table.getIndexs().add(item);
				} else {
					// Multi-column indexes accumulate comma-joined names, e.g. rows C1 then C2 for
					// IDX_A give "C1,C2".
					item.setFields(item.getFields() + "," + COLUMN_NAME);
				}
			}
		} finally {
			if (null != rs) {
				rs.close();
			}
		}
	}

	/**
	 * Merges rows from the dictionary queries the same way getIndexInfo rows are merged. Each row
	 * must carry TABLE_NAME, INDEX_NAME, COLUMN_NAME and a NON_UNIQUE whose text parses as an int;
	 * 0 means unique, so isUnique becomes 1.
	 */
	private void loadIndexInfo(List<Map<String, Object>> list, Map<String, TablesForm> tablemap) throws SQLException {
		for (Map<String, Object> index : list) {
			String tableName = (String) index.get("TABLE_NAME");
			tableName = tableName.trim().toUpperCase();
			TablesForm table = tablemap.get(tableName);
			if (null == table) {
				continue;
			}
			String indexId = (String) index.get("INDEX_NAME");
			String COLUMN_NAME = (String) index.get("COLUMN_NAME");
			TablesIndexForm item = this.findIndex(indexId, table.getIndexs());
			if (null == item) {
				item = new TablesIndexForm();
				item.setTableId(tableName);
				item.setStatus(1);
				item.setIndexId(indexId);
				Object unique = index.get("NON_UNIQUE");
				int NON_UNIQUE = Integer.parseInt(unique.toString());
				item.setIsUnique(0 == NON_UNIQUE ? 1 : 0);
				item.setFields(COLUMN_NAME);
				table.getIndexs().add(item);
			} else {
				item.setFields(item.getFields() + "," + COLUMN_NAME);
			}
		}
	}

	/**
	 * 加载Oracle的索引信息
	 * 
	 * @param tablemap
	 * @throws SQLException
	 */
	private void loadOracleIndexInfo(Map<String, TablesForm> tablemap) throws SQLException {
		// NON_UNIQUE comes from ALL_INDEXES.UNIQUENESS. Ordering by COLUMN_POSITION keeps each
		// index's columns in position order.
		String sql = "SELECT c.INDEX_NAME, c.TABLE_NAME, c.COLUMN_NAME, c.COLUMN_POSITION, CASE WHEN i.UNIQUENESS = 'UNIQUE' THEN 0 ELSE 1 END AS NON_UNIQUE FROM ALL_IND_COLUMNS c, ALL_INDEXES i WHERE c.INDEX_OWNER = i.OWNER AND c.INDEX_NAME = i.INDEX_NAME AND c.INDEX_OWNER = ? ORDER BY c.COLUMN_POSITION";
		// The owner is the upper-cased user name, the same schema getDbTables lists. Rows for all
		// indexes are interleaved by position, but the per-index merge still appends each index's
		// columns in order.
		String dbName = this.dbc.getUserName().toUpperCase();
		List<Map<String, Object>> list = this.runner.select(sql, dbName);
		this.loadIndexInfo(list, tablemap);
	}

	private void loadMysqlIndexInfo(Map<String, TablesForm> tablemap) throws SQLException {
		String dbName = dbc.getName();
		String sql = "";
		// Aliases give rows the key names loadIndexInfo(list, tablemap) reads. The schema is bound
		// to dbc.getName() and sorted so columns of one index follow SEQ_IN_INDEX.
		sql += "SELECT ";
		sql += " TABLE_SCHEMA AS TABLE_CAT, COLUMN_NAME,";
		sql += " TABLE_NAME, NON_UNIQUE, INDEX_NAME, SEQ_IN_INDEX AS ORDINAL_POSITION ";
		sql += "FROM";
		sql += " INFORMATION_SCHEMA.STATISTICS ";
		sql += "WHERE TABLE_SCHEMA = ? ";
		sql += "ORDER BY NON_UNIQUE,INDEX_NAME,SEQ_IN_INDEX";
		List<Map<String, Object>> list = this.runner.select(sql, dbName);
		this.loadIndexInfo(list, tablemap);
	}

	/**
	 * A linear scan with case-sensitive equals. A null or empty list returns null, and the caller
	 * then creates a new index.
	 */
	private TablesIndexForm findIndex(String indexId, List<TablesIndexForm> indexs) {
		if (null == indexs || indexs.isEmpty()) {
			return null;
		}
		for (TablesIndexForm index : indexs) {
			if (index.getIndexId().equals(indexId)) {
				return index;
			}
		}
		return null;
	}

	/**
	 * 将java.sql.Types的类型转换为MySQL的type字符串
	 */

	public static String getSqlTypeName(int sqltype, int len, Integer scale) {
		switch (sqltype) {
		case Types.DATE:
		case Types.TIMESTAMP:
		case Types.TIME:
			return "DATETIME";
		case Types.BLOB:
		case Types.CLOB:
		case Types.NCLOB:
			return "TEXT";
		case Types.BIT:
		case Types.VARBINARY:
		case Types.BINARY:
			return "BIT";
		case Types.DECIMAL:
		case Types.DOUBLE:
		case Types.FLOAT:
		case Types.REAL:
			return "DECIMAL";
		case Types.INTEGER:
			return "INT";
		case Types.SMALLINT:
		case Types.TINYINT:
			return "SMALLINT";
		case Types.BIGINT:
			return "BIGINT";
		case Types.NUMERIC:
			return getSqlTypeName(len, scale);
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.LONGVARCHAR:
		case Types.NCHAR:
		case Types.LONGNVARCHAR:
		case Types.NVARCHAR:
			if (len > 60000) {
				return "TEXT";
			}
			return "VARCHAR";
		case Types.LONGVARBINARY:
			return "LONGTEXT";
		}
		return null;
	}

	/**
	 * Any positive scale gives DECIMAL, e.g. NUMBER(8,2). A null or zero scale chooses by digit
	 * count: up to 5 gives SMALLINT, 6 to 9 gives INT, and 10 or more gives BIGINT, so NUMBER(19)
	 * gives BIGINT.
	 */
	private static String getSqlTypeName(int len, Integer dp) {
		if (null != dp && dp > 0) {
			return "DECIMAL";
		}
		if (len <= 5) {
			return "SMALLINT";
		} else if (len <= 9) {
			return "INT";
		}
		return "BIGINT";
	}

	/**
	 * Prints one JSON object per result column with its metadata. Only getMetaData is read, so the
	 * cursor does not move.
	 */
	protected void printMeta(ResultSet rs) throws SQLException {
		ResultSetMetaData rm = rs.getMetaData();
		int c = rm.getColumnCount();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (int column = 1; column <= c; column++) {
			Map<String, Object> data = new HashMap<String, Object>();
			String columnName = rm.getColumnName(column);
			String columnClassName = rm.getColumnClassName(column);
			int columnDisplaySize = rm.getColumnDisplaySize(column);
			String tableName = rm.getTableName(column);
			int scale = rm.getScale(column);
			int precision = rm.getPrecision(column);
			int columnType = rm.getColumnType(column);
			String columnTypeName = rm.getColumnTypeName(column);
			data.put("columnName", columnName);
			data.put("columnClassName", columnClassName);
			data.put("columnDisplaySize", columnDisplaySize);
			data.put("tableName", tableName);
			data.put("scale", scale);
			data.put("precision", precision);
			data.put("columnType", columnType);
			data.put("columnTypeName", columnTypeName);
			list.add(data);
		}
		System.out.println(StringUtil.toJson(list));
	}

	public DbConfig getDbc() {
		return dbc;
	}

	public boolean getAutoCommit() throws SQLException {
		return this.connect.getAutoCommit();
	}

}
