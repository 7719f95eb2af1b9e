/*
 * Rewrites SQL written in MySQL style for the configured dialect, using only string splitting and
 * one regex rather than a SQL parser.
 */
package com.lorrilio.framework.boot.services.sql;

import com.lorrilio.framework.boot.services.utils.datasource.DBDialect;

import java.util.regex.Pattern;

/**
 * 把按MySQL写法编写的SQL（升级语句、视图）转换为当前数据库可执行的SQL。
 */
public class SQLToolsAdapter {

	/**
	 * \b leaves names such as MYIFNULL( alone, and any whitespace before the parenthesis is
	 * dropped by the replacement.
	 */
	private static final Pattern IFNULL = Pattern.compile("(?i)\\bIFNULL\\s*\\(");

	private DBDialect dialect;

	public SQLToolsAdapter(DBDialect dialect) {
		this.dialect = dialect;
	}

	/**
	 * MySQL原样返回；其他数据库在单引号字符串之外去掉反引号、把IFNULL(换成COALESCE(，
	 * 如 select `A`,IFNULL(B,'`x`') 变为 select A,COALESCE(B,'`x`')。
	 */
	public String convert(String sql) {
		if (null == sql || DBDialect.MYSQL == dialect) {
			return sql;
		}
		// 按单引号切开后偶数段在字符串之外；''转义会切出空段，不影响奇偶
		String[] parts = sql.split("'", -1);
		// Even indexes lie outside quotes; for example, a'b'c splits into a, b and c, and only a
		// and c are rewritten.
		for (int i = 0; i < parts.length; i += 2) {
			parts[i] = IFNULL.matcher(parts[i].replace("`", "")).replaceAll("COALESCE(");
		}
		return String.join("'", parts);
	}
}
