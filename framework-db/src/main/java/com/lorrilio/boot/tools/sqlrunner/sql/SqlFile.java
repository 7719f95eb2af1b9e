/*
 * Splits a SQL script into statements in a single pass over its characters, tracking whether the
 * scan is inside quotes. Comments are replaced with whitespace, and each semicolon outside quotes
 * flushes the buffer into the result.
 */
package com.lorrilio.boot.tools.sqlrunner.sql;

import java.util.ArrayList;
import java.util.List;

/**
 * SQL脚本解析
 */
public class SqlFile {

	/**
	 * 把脚本按分号拆成单条语句：引号（' " `）内的分号不拆分，--行注释和块注释去掉，
	 * 语句去掉首尾空白，空语句不返回。
	 */
	public static List<String> parseSql(String script) {
		List<String> result = new ArrayList<>();
		if (null == script) {
			return result;
		}
		StringBuilder sb = new StringBuilder();
		// Holds 0 outside quotes; otherwise it holds the opening quote character, and only that
		// same character closes it.
		char quote = 0;
		int len = script.length();
		for (int i = 0; i < len; i++) {
			char ch = script.charAt(i);
			if (0 != quote) {
				// 引号内原样保留；''转义相当于先结束再开始
				sb.append(ch);
				if (ch == quote) {
					quote = 0;
				}
			} else if (script.startsWith("--", i)) {
				int end = script.indexOf('\n', i);
				// i lands on the newline, or on the end, and the loop's i++ steps past it; the
				// appended newline keeps the two lines apart.
				i = end < 0 ? len : end;
				sb.append('\n');
			} else if (script.startsWith("/*", i)) {
				int end = script.indexOf("*/", i + 2);
				// end + 1 is the closing slash, which i++ then skips; an unclosed block comment
				// drops the rest of the script.
				i = end < 0 ? len : end + 1;
				sb.append(' ');
			} else if (ch == ';') {
				add(result, sb);
			} else {
				if (ch == '\'' || ch == '"' || ch == '`') {
					quote = ch;
				}
				sb.append(ch);
			}
		}
		// Flushes the text after the last semicolon, so a script without a final semicolon still
		// yields its last statement.
		add(result, sb);
		return result;
	}

	private static void add(List<String> result, StringBuilder sb) {
		String sql = sb.toString().trim();
		if (!sql.isEmpty()) {
			result.add(sql);
		}
		sb.setLength(0);
	}
}
