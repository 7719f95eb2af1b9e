/*
 * Runs SQL against one JDBC Connection given by the caller. The SQL can run as-is, with positional
 * '?' arguments, with ':name' placeholders filled from one bean, or as an insert or delete whose
 * parameters are read from a bean by the column names in the SQL. Each call creates its own
 * Statement or PreparedStatement, applies the shared escapeProcessing flag, binds any values
 * through DbUtil.setSqlParam and closes the statement in finally. Query results become lists of
 * maps keyed by upper-cased column labels, or are streamed row by row to a RowResultHandler that
 * can stop early. The connection itself is never committed or closed here, so the caller keeps
 * ownership of it.
 */
package com.lorrilio.tools.db.tools;

import com.lorrilio.framework.boot.utils.exception.BaseException;
import com.lorrilio.framework.boot.utils.utils.StringUtil;
import com.lorrilio.framework.boot.utils.utils.beans.BeanUtil;
import com.lorrilio.tools.db.tools.event.RowResultEvent;
import com.lorrilio.tools.db.tools.event.RowResultHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ScriptRunner {

	// 此处使用一个Slf4j的日志记录,不使用lombok
	protected Logger log = LoggerFactory.getLogger(getClass());

	/**
	 * Set once by the constructor and shared by every call; statements are opened on it but it is
	 * never closed by this class.
	 */
	private Connection connection;

	// 发生错误时是否停止
	private boolean stopOnError;
	/**
	 * Only executeStatement(String) and select(String) read this flag: they replace each CRLF pair
	 * with a single LF before running the text, while the prepared-statement paths pass the SQL
	 * through unchanged.
	 */
	private boolean removeCRs;
	/**
	 * Passed to setEscapeProcessing on every statement created here, so the driver translates JDBC
	 * escape syntax unless this is turned off before a call.
	 */
	private boolean escapeProcessing = true;

	public ScriptRunner(Connection connection) {
		this.connection = connection;
	}

	public void setStopOnError(boolean stopOnError) {
		this.stopOnError = stopOnError;
	}

	// 清理CR字符
	public void setRemoveCRs(boolean removeCRs) {
		this.removeCRs = removeCRs;

	}

	public void setEscapeProcessing(boolean escapeProcessing) {
		this.escapeProcessing = escapeProcessing;
	}

	/**
	 * Returns the JDBC update count, which is -1 when the SQL produced a result set instead of a
	 * row count; errors from close are swallowed so they do not replace the exception from
	 * execute.
	 */
	public int executeStatement(String command) throws SQLException {
		Statement statement = connection.createStatement();
		statement.setEscapeProcessing(escapeProcessing);
		String sql = command;
		if (removeCRs) {
			sql = sql.replaceAll("\r\n", "\n");
		}

		try {
			statement.execute(sql);
			return statement.getUpdateCount();
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				statement.close();
			} catch (Exception e) {
				// ignore
			}
		}
	}
	
	/**
	 * 如果sql参数为问号，需要按顺序压入参数，如果是:表达式，需要给定form参数。
	 * 
	 * @param sql
	 * @param args
	 * @return
	 * @throws SQLException
	 */
	public int executeStatement(String sql, Object... args) throws SQLException {
		// With no arguments the SQL runs unprepared through the plain overload, which also applies
		// removeCRs.
		if (null == args || args.length == 0) {
			return executeStatement(sql);
		}
		List<Object> params = new ArrayList<>();
		// The placeholder style is found by searching the text: a '?' at an index above 0 means
		// args are bound in order to parameters 1, 2, and so on; otherwise a ':' above index 0
		// means named binding. Because the test is > 0, a marker found only at index 0 is not
		// counted.
		if (sql.indexOf("?") > 0) {
			for (Object v : args) {
				params.add(v);
			}
		} else if (sql.indexOf(":") > 0) {
			if (args.length != 1) {
				BaseException.throwException("SQL参数表达式错误：以变量名为表达式时，只能提供1个对象");
			}
			// parseFormArgs rewrites each ':name' to '?' and fills params with the bean's values
			// in the same order, so the loop below can bind them by position.
			sql = parseFormArgs(sql, args[0], params);
		}else {
			BaseException.throwException("SQL参数表达式错误：变量只能以?或者:表达");
		}

		// Each value in params goes to the next 1-based index, so params must hold exactly one
		// value per '?' in the final SQL.
		PreparedStatement statement = connection.prepareStatement(sql);
		statement.setEscapeProcessing(escapeProcessing);
		try {
			int pos = 1;
			for(Object v : params) {
				DbUtil.setSqlParam(statement, pos, v);
				pos++;
			}
			statement.execute();
			return statement.getUpdateCount();
		} catch (SQLException e) {
			throw e;
		} finally {
			try {
				statement.close();
			} catch (Exception e) {
				// ignore
			}
		}
	}

	/**
	 * 解析带参数表达式的SQL语句成为标准问号形式。<br/>
	 * 以:为变量标记，如果第一个字符是单引号，则不认为是、仅仅是作为字符串的一部分。<br/>
	 * 以空白字符、逗号或者右括号为变量结束符号。
	 * 
	 * @param sql
	 * @param form
	 * @param list
	 * @return
	 */
	private String parseFormArgs(String sql, Object form, List<Object> list) {
		// Scans the text once, copying it to sb, replacing each ':name' with '?' and appending the
		// value BeanUtil.getFieldValueSafe reads from form to list. Example: "where id = :id and
		// name = :name" becomes "where id = ? and name = ?" with list holding the id value, then
		// the name value.
		char[] chs = sql.toCharArray();

		int pos = 0;// 记录位置
		boolean isInChar = false;
		boolean isVarStart = false;
		String varName = "";
		StringBuffer sb = new StringBuffer();

		while (pos < chs.length) {
			char ch = chs[pos];
			// 计算位置
			pos++;
			// Every single quote flips the in-literal state, and characters inside a literal, the
			// opening quote included, are copied untouched, so a ':' inside 'a:b' is not read as a
			// variable; the closing quote is copied by the normal path below.
			if (ch == '\'') {
				// 如果字符模式变化了
				isInChar = !isInChar;
			}
			if (isInChar) {
				sb.append(ch);
				continue;
			}
			// The '?' is written at once; the name characters that follow are collected into
			// varName instead of being copied to sb.
			if (ch == ':') {
				isVarStart = true;
				sb.append("?");
				continue;
			}
			if (!isVarStart) {
				sb.append(ch);
				continue;
			}
			// A whitespace character, a comma or ')' ends a name, so "values (:a, :b)" reads a and b.
			if (Character.isWhitespace(ch) || ch == ',' || ch == ')') {
				// 变量名结束。
				isVarStart = false;
				varName = varName.trim();
				Object v = BeanUtil.getFieldValueSafe(form, varName);
				list.add(v);
				varName = "";
				sb.append(ch);
				continue;
			}

			varName = varName + ch;

		}
		// A name that runs to the end of the text has no terminator, so its value is added here
		// after the loop, as with ':name' in the example above.
		if (!varName.equals("")) {
			Object v = BeanUtil.getFieldValueSafe(form, varName);
			list.add(v);
		}
		return sb.toString();
	}

	/**
	 * A null bean runs the SQL unprepared; otherwise the SQL must be a delete whose where-clause
	 * columns, in order, match its '?' parameters, and each value is read from the bean under that
	 * column name.
	 */
	public int delete(String sql, Object bean) throws SQLException {
		if (null == bean) {
			return executeStatement(sql);
		}
		PreparedStatement statement = connection.prepareStatement(sql);
		statement.setEscapeProcessing(escapeProcessing);
		try {
			List<String> fields = getDeleteFields(sql);
			if (null == fields || fields.isEmpty()) {
				BaseException.throwException("本方法只支持执行delete语句");
			}
			setSqlParam(statement, fields, bean);
			statement.execute();
			return statement.getUpdateCount();
		} catch (SQLException e) {
			throw e;
		} finally {
			try {
				statement.close();
			} catch (Exception e) {
				// ignore
			}
		}
	}

	/**
	 * 解析出来条件属性
	 * 
	 * @param sql
	 * @return
	 */
	private List<String> getDeleteFields(String sql) {
		List<String> result = new ArrayList<>();
		if (StringUtil.isNull(sql)) {
			return result;
		}
		sql = sql.trim();
		if (!sql.toLowerCase().startsWith("delete")) {
			return result;
		}
		// 去掉空格、换行符等
		sql = sql.replaceAll("\r", " ").replaceAll("\n", " ").replaceAll("\t", " ");
		// Carriage returns, newlines and tabs become spaces and double spaces collapse to one, so
		// " where " and " and " are found whatever whitespace separated them in the original text.
		while (sql.indexOf("  ") > 0) {
			sql = sql.replaceAll("  ", " ");
		}
		// where 部分
		String whereKeyword = " where ";
		int index = sql.toLowerCase().indexOf(whereKeyword);
		if (index < 0) {
			return result;
		}
		sql = sql.substring(index + whereKeyword.length());

		sql = sql.trim();
		// " and " separates conditions in any letter case, as "where" is matched. Example:
		// "delete from t where id = ? AND name=?" gives [id, name], bound to parameters 1 and 2.
		String[] conditions = sql.split("(?i) and ");
		for (String condition : conditions) {
			// Each condition must contain '='; without it indexOf returns -1 and substring throws
			// StringIndexOutOfBoundsException.
			String field = condition.substring(0, condition.indexOf("="));
			result.add(field.trim());
		}
		return result;
	}

	/**
	 * 按insert语句中的字段列表，从bean中取值作为参数执行。<br/>
	 * bean为空时直接执行sql。
	 * 
	 * @param sql
	 * @param bean
	 * @return
	 * @throws SQLException
	 */
	public int insert(String sql, Object bean) throws SQLException {

		if (null == bean) {
			return executeStatement(sql);
		}
		
		// Same flow as delete: a null bean runs the SQL directly; otherwise the column list in
		// parentheses names the bean properties bound to parameters 1, 2, and so on, in that
		// order.
		PreparedStatement statement = connection.prepareStatement(sql);
		statement.setEscapeProcessing(escapeProcessing);
		try {
			List<String> fields = getInsertFields(sql);
			if (null == fields || fields.isEmpty()) {
				BaseException.throwException("本方法只支持执行insert语句");
			}
			setSqlParam(statement, fields, bean);
			statement.execute();
			return statement.getUpdateCount();
		} catch (SQLException e) {
			throw e;
		} finally {
			try {
				statement.close();
			} catch (Exception e) {
				// ignore
			}
		}
	}

	/**
	 * The parameter index is the field's list position plus one, so a null or blank entry is
	 * skipped without shifting the fields after it.
	 */
	private void setSqlParam(PreparedStatement statement, List<String> fields, Object bean) throws SQLException {
		for (int i = 0; i < fields.size(); i++) {
			String field = fields.get(i);
			if (null == field) {
				continue;
			}
			field = field.trim();
			if (StringUtil.isNull(field)) {
				continue;
			}
			int pos = i + 1;
			Object v = BeanUtil.getValue(bean, field);
			DbUtil.setSqlParam(statement, pos, v);
		}

	}

	/**
	 * 解析出来属性顺序。以属性标示为()
	 * 
	 * @param sql
	 * @return
	 */
	private List<String> getInsertFields(String sql) {
		List<String> result = new ArrayList<>();
		if (StringUtil.isNull(sql) || sql.indexOf("(") < 0) {
			return result;
		}
		sql = sql.trim();
		if (!sql.toLowerCase().startsWith("insert")) {
			return result;
		}
		// 去掉空格、换行符等
		sql = sql.replaceAll("\r", " ").replaceAll("\n", " ").replaceAll("\t", " ");
		while (sql.indexOf("  ") > 0) {
			sql = sql.replaceAll("  ", " ");
		}
		// Takes the text between the first '(' and the first ')' after it and splits it on commas,
		// e.g. "insert into t (id, name) values (?, ?)" gives [id, name]; the values clause is not
		// read, so its '?' marks must follow the same column order.
		sql = sql.substring(sql.indexOf("(") + 1);
		sql = sql.substring(0, sql.indexOf(")"));
		String[] fields = sql.split(",");
		for (String field : fields) {
			result.add(field.trim());
		}
		return result;
	}

	/**
	 * Returns null when the first result is an update count, and an empty list when a query
	 * matches no rows; SQLException is wrapped in RuntimeException, unlike the overload with
	 * arguments.
	 */
	public List<Map<String, Object>> select(String sql) {

		if (removeCRs) {
			sql = sql.replaceAll("\r\n", "\n");
		}

		Statement statement = null;
		boolean hasResults;
		try {
			statement = connection.createStatement();

			statement.setEscapeProcessing(escapeProcessing);
			hasResults = statement.execute(sql);

			if (!hasResults) {
				return null;
			}
			return getResult(statement);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		} finally {
			try {
				// If createStatement failed, statement is still null here, and the
				// NullPointerException from close is caught and ignored.
				statement.close();
			} catch (Exception e) {
				// ignore
			}
		}
	}

	/**
	 * 如果sql参数为问号，需要按顺序压入参数，如果是:表达式，需要给定form参数。
	 * 
	 * @param sql
	 * @param args
	 * @return
	 * @throws SQLException
	 */
	public List<Map<String, Object>> select(String sql, Object... args) throws SQLException {
		if (null == args || args.length == 0) {
			return select(sql);
		}
		List<Object> params = new ArrayList<>();
		if (sql.indexOf("?") > 0) {
			for (Object v : args) {
				params.add(v);
			}
		} else if (sql.indexOf(":") > 0) {
			if (args.length != 1) {
				BaseException.throwException("SQL参数表达式错误：以变量名为表达式时，只能提供1个对象");
			}
			sql = parseFormArgs(sql, args[0], params);
		}else {
			BaseException.throwException("SQL参数表达式错误：变量只能以?或者:表达");
		}

		PreparedStatement statement = connection.prepareStatement(sql);
		statement.setEscapeProcessing(escapeProcessing);

		boolean hasResults;
		try {
			int pos = 1;
			for(Object v : params) {
				DbUtil.setSqlParam(statement, pos, v);
				pos++;
			}

			hasResults = statement.execute();
			if (!hasResults) {
				return null;
			}
			return getResult(statement);
		} catch (SQLException e) {
			throw e;
		} finally {
			try {
				statement.close();
			} catch (Exception e) {
				// ignore
			}
		}
	}

	/**
	 * 逐行处理查询结果。
	 * 
	 * @param sql
	 * @param onRowResult
	 * @param args
	 * @throws SQLException
	 */
	public void fetch(String sql, RowResultHandler<Map<String, Object>> onRowResult, Object... args)
			throws SQLException {

		if (null == onRowResult) {
			BaseException.throwException("onRowResult is must");
		}

		List<Object> params = new ArrayList<>();
		if (args.length > 0) {
			if (sql.indexOf("?") > 0) {
				for (Object v : args) {
					params.add(v);
				}
			} else if (sql.indexOf(":") > 0) {
				if (args.length != 1) {
					BaseException.throwException("SQL参数表达式错误：以变量名为表达式时，只能提供1个对象");
				}
				sql = parseFormArgs(sql, args[0], params);
			}else {
				BaseException.throwException("SQL参数表达式错误：变量只能以?或者:表达");
			}
		}
		// The statement is forward-only and read-only, and each row is handed to the handler as
		// the cursor advances, without building a list; the fetch size is a hint to the driver.
		// Varargs called with no arguments arrive as an empty array, leaving params empty.
		PreparedStatement statement = connection.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY,
				ResultSet.CONCUR_READ_ONLY);
		try {
			// 每次提取2行数据
			statement.setFetchSize(2);
			statement.setFetchDirection(ResultSet.FETCH_FORWARD);

			statement.setEscapeProcessing(escapeProcessing);

			int pos = 1;
			for(Object v : params) {
				DbUtil.setSqlParam(statement, pos, v);
				pos++;
			}
			ResultSet rs = statement.executeQuery();

			fetchResult(rs, onRowResult);
		} catch (SQLException e) {
			throw e;
		} finally {
			try {
				statement.close();
			} catch (Exception e) {
				// ignore
			}
		}
	}

	/**
	 * Column labels are read once and upper-cased; each row becomes a new map passed to the
	 * handler in a RowResultEvent with its 1-based row number, and complete receives the number of
	 * rows handled and whether the handler asked to stop.
	 */
	private void fetchResult(ResultSet rs, RowResultHandler<Map<String, Object>> event) throws SQLException {
		if (rs == null) {
			return;
		}
		try {
			ResultSetMetaData md = rs.getMetaData();
			int cols = md.getColumnCount();
			String[] colnames = new String[cols];
			for (int i = 0; i < cols; i++) {
				String name = md.getColumnLabel(i + 1);
				colnames[i] = name.toUpperCase();
			}

			int count = 0;
			while (rs.next()) {
				Map<String, Object> map = new HashMap<>();
				for (int i = 0; i < cols; i++) {
					Object v = rs.getObject(i + 1);
					// Handlers therefore receive java.util.Date, computed in the JVM's default
					// time zone; getResult does no such conversion.
					if (v != null && v instanceof LocalDateTime) {
						LocalDateTime ld = ((LocalDateTime) v);
						v = Date.from(ld.atZone(ZoneId.systemDefault()).toInstant());
					}
					map.put(colnames[i], v);
				}
				count++;
				RowResultEvent<Map<String, Object>> row = new RowResultEvent<>(map, count);
				event.handleResult(row);
				// Setting stop on the event ends the scan after this row; the result set is closed
				// again in finally, where errors from close are ignored.
				if(row.isStop()) {
					event.complete(count, true);
					rs.close();
					return;
				}
			}
			event.complete(count, false);
		} catch (SQLException e) {
			// A SQLException is rethrown to the caller, and complete is not called.
			throw e;
		} finally {
			if (null != rs) {
				try {
					rs.close();
				} catch (SQLException e) {
					// ignore.
				}
			}
		}
	}

	/**
	 * Reads the current result set of a statement that has already run into a list, one HashMap
	 * per row keyed by upper-cased column label, with values kept as the driver returns them.
	 */
	private List<Map<String, Object>> getResult(Statement statement) throws SQLException {

		List<Map<String, Object>> result = new ArrayList<>();
		ResultSet rs = null;
		try {
			rs = statement.getResultSet();
			if (rs == null) {
				return result;
			}

			ResultSetMetaData md = rs.getMetaData();
			int cols = md.getColumnCount();
			String[] colnames = new String[cols];
			for (int i = 0; i < cols; i++) {
				String name = md.getColumnLabel(i + 1);
				colnames[i] = name.toUpperCase();
			}

			while (rs.next()) {
				Map<String, Object> map = new HashMap<>();
				for (int i = 0; i < cols; i++) {
					// Labels that differ only in case, such as "id" and "ID", share one key, and
					// the later column's value overwrites the earlier one.
					map.put(colnames[i], rs.getObject(i + 1));
				}
				result.add(map);
			}

		} catch (SQLException e) {
			// On error the rows collected so far are dropped and the error is rethrown.
			throw e;
		} finally {
			if (null != rs) {
				try {
					rs.close();
				} catch (SQLException e) {
					// ignore.
				}
			}
		}
		return result;
	}

}
