/*
 * Shared base for the dialect-specific table tools. It holds the JdbcToolsRunner passed in at
 * construction and uses its dialect and select calls for three jobs: checking whether a table
 * exists, preparing column comment text, and running single-value count queries. The other
 * BaseDbTools operations are left to subclasses.
 */
package com.lorrilio.tools.db.creater.dialect.base;

import com.lorrilio.framework.boot.core.components.BaseBusiness;
import com.lorrilio.framework.boot.services.utils.datasource.DBDialect;
import com.lorrilio.framework.boot.utils.exception.BaseException;
import com.lorrilio.framework.boot.utils.utils.StringUtil;
import com.lorrilio.tools.db.bean.TablesFieldForm;
import com.lorrilio.tools.db.tools.JdbcToolsRunner;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 通用方法抽象类
 */
public abstract class DbToolsAdapter extends BaseBusiness implements BaseDbTools {

	/**
	 * 数据库操作类
	 */
	protected JdbcToolsRunner runner;

	/**
	 * 构造方法
	 * 
	 * @param runner 数据库操作类
	 */
	public DbToolsAdapter(JdbcToolsRunner runner) {
		// Every query in this class goes through this runner, and its getDialect() picks the
		// catalogue SQL, so it has to be set before any method runs.
		this.runner = runner;
	}

	/**
	 * 查看是否有该表
	 */
	@Override
	public boolean getIsHaveTable(String dbname, String tableId) throws SQLException {
		DBDialect d = this.runner.getDialect();
		String sql = null;
		// The id is upper-cased because the MySQL, Oracle-family and SQL Server queries compare it
		// against upper(name). A table stored as order_item is therefore found when asked for as
		// Order_Item.
		tableId = tableId.toUpperCase();
		if (d == DBDialect.MYSQL)
			sql = "select 1 from information_schema.TABLES where upper(TABLE_NAME)=? and TABLE_SCHEMA=DATABASE()";
		else if (d == DBDialect.ORACLE || d == DBDialect.DM || d == DBDialect.SHENTONG)
			sql = "select 1 from user_tables where UPPER(table_name)=?";
		else if (d == DBDialect.SQLSERVER)
			sql = "select 1 from sysobjects where xtype='U' and upper(name)=?";
		else if (d == DBDialect.POSTGRESQL || d == DBDialect.GAUSS) {
			// The PostgreSQL and Gauss query compares tablename exactly, so the id is lowered
			// instead. Only a table whose stored name is all lower case matches.
			tableId = tableId.toLowerCase();
			sql = "select 1 from pg_tables where tablename= ?";
		} else
			BaseException.throwException("\u4e0d\u652f\u6301\u5f53\u524d\u6570\u636e\u5e93\u9a71\u52a8\uff1a{}", d);
		// This point is reached only with a non-null sql, because an unsupported dialect throws
		// above. Any returned row means the table exists.
		List<Map<String, Object>> list = this.runner.select(sql, tableId);
		if (null == list)
			return false;
		return list.size() > 0;
	}

	/**
	 * 返回备注
	 * 
	 * @param field
	 * @return
	 */
	protected String getComment(TablesFieldForm field) {
		// The result is the field name with the remark appended directly, with no separator: "age"
		// and "years" give "ageyears". Single quotes are doubled so the text can sit inside a
		// quoted SQL literal, e.g. it's becomes it''s. Without a name the remark alone is the
		// comment; returns null when both are empty.
		String comment = field.getFieldName();
		if (StringUtil.isNull(comment) && StringUtil.isNull(field.getFieldRemark()))
			return null;
		if (StringUtil.isNotNull(field.getFieldRemark()))
			comment = StringUtil.isNull(comment) ? field.getFieldRemark() : comment + field.getFieldRemark();
		comment = comment.replaceAll("'", "''");
		return comment;
	}

	/**
	 * 执行统计sql
	 * 
	 * @param countSql
	 * @return
	 */
	public int count(String countSql) {
		if (StringUtil.isNull(countSql))
			return 0;
		// Trailing semicolons and the spaces around them are peeled off one at a time, so "select
		// count(*) from t ; ;" runs as "select count(*) from t".
		countSql = countSql.trim();
		while (countSql.endsWith(";")) {
			countSql = countSql.substring(0, countSql.length() - 1);
			countSql = countSql.trim();
		}
		List<Map<String, Object>> list = this.runner.select(countSql);
		if (null == list || list.isEmpty())
			BaseException.throwException("\u7edf\u8ba1SQL\u8bed\u53e5\u9519\u8bef\uff1a{}", countSql);
		// The query has to yield exactly one row with exactly one column. Anything else throws
		// rather than guessing which value is the count.
		if (list.size() != 1)
			BaseException.throwException("\u7edf\u8ba1SQL\u8bed\u53e5\u9519\u8bef\uff1a\u8fd4\u56de\u7684\u7ed3\u679c\u96c6\u8d85\u8fc7\u4e00\u884c;SQL:{}", countSql);
		Map<String, Object> map = list.get(0);
		if (map.size() != 1)
			BaseException.throwException("\u7edf\u8ba1SQL\u8bed\u53e5\u9519\u8bef\uff1a\u8fd4\u56de\u7684\u7ed3\u679c\u96c6\u8d85\u8fc7\u4e00\u5217;SQL:{}", countSql);
		String datak = null;
		// With a single column confirmed above, the first key is that column's label, whatever
		// alias the query gave it.
		for (Iterator<String> iterator = map.keySet().iterator(); iterator.hasNext();) {
			String k = iterator.next();
			datak = k;
			break;
		}
		Object v = map.get(datak);
		if (null == v)
			return 0;
		// A null value counts as 0. The text form has to parse as an int, so a value like 12.0, or
		// one above Integer.MAX_VALUE, throws NumberFormatException.
		return Integer.parseInt(v.toString());
	}
}
