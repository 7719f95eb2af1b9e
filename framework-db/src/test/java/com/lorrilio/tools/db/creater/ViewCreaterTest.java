/*
 * Runs ViewCreater on MySQL and PostgreSQL: creates V_T from MySQL-style SQL, replaces it with a
 * view that has fewer columns, and removes it twice. The view helper builds the form, and
 * JdbcToolsRunner reads the view back.
 */
package com.lorrilio.tools.db.creater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lorrilio.tools.db.DbTestSupport;
import com.lorrilio.tools.db.bean.DbConfig;
import com.lorrilio.tools.db.bean.TablesViewForm;
import com.lorrilio.tools.db.tools.JdbcToolsRunner;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class ViewCreaterTest {

	@ParameterizedTest
	@ValueSource(strings = { "mysql", "postgresql" })
	void createReplaceAndRemoveView(String kind) throws Exception {
		DbConfig dbc = DbTestSupport.freshDb(kind, "gd005_view");
		ViewCreater creater = new ViewCreater(dbc);
		JdbcToolsRunner runner = new JdbcToolsRunner(dbc);
		runner.executeSQL("create table T_V (ID int not null, NAME varchar(10))");
		// NAME is null in the only row, so the view's fallback value is what comes back.
		runner.executeSQL("insert into T_V (ID, NAME) values (1, null)");

		// MySQL写法：其他数据库去掉反引号、IFNULL换成COALESCE，字符串内不变
		creater.createView(view("select `ID`, IFNULL(NAME, '`-`') as NAME from T_V;"));
		// The backticks inside the string literal are kept as written while those around ID are
		// not, and the trailing semicolon is accepted.
		Map<String, Object> row = runner.select("select * from V_T").get(0);
		assertEquals("1 `-`", row.get("ID") + " " + row.get("NAME"));
		// 少一列：PostgreSQL不能CREATE OR REPLACE（42P16），删除后重建
		creater.createView(view("select ID from T_V"));
		// The replaced view exposes only ID.
		assertEquals(Collections.singleton("ID"), runner.select("select * from V_T").get(0).keySet());

		creater.removeView("V_T");
		// Once the view is gone, selecting from it fails and select surfaces that as a
		// RuntimeException.
		assertThrows(RuntimeException.class, () -> runner.select("select * from V_T"));
		// 视图不存在时不报错
		creater.removeView("V_T");
		creater.close();
		runner.close();
	}

	private static TablesViewForm view(String sql) {
		TablesViewForm form = new TablesViewForm();
		form.setViewId("V_T");
		form.setViewSql(sql);
		form.setStatus(1);
		return form;
	}
}
