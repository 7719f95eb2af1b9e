/*
 * Runs IndexCreater against fresh MySQL and PostgreSQL databases. It creates a unique two-column
 * index, then shows that a second index over the same fields in another order and spelling is
 * skipped. It also shows that reusing the name with other fields replaces the index, and that
 * removal leaves only the primary key. Results are read through JDBC index metadata.
 */
package com.lorrilio.tools.db.creater;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lorrilio.tools.db.DbTestSupport;
import com.lorrilio.tools.db.bean.DbConfig;
import com.lorrilio.tools.db.bean.TablesIndexForm;
import com.lorrilio.tools.db.tools.JdbcToolsRunner;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class IndexCreaterTest {

	@ParameterizedTest
	@ValueSource(strings = { "mysql", "postgresql" })
	void createThenRemoveIndex(String kind) throws Exception {
		DbConfig dbc = DbTestSupport.freshDb(kind, "gd005_index");
		IndexCreater creater = new IndexCreater(dbc);
		JdbcToolsRunner runner = new JdbcToolsRunner(dbc);
		runner.executeSQL("create table T_IDX (ID int not null, A varchar(10), B varchar(10), constraint PK_T_IDX primary key (ID))");
		// PostgreSQL folds the unquoted table name in the CREATE to lower case, and getIndexInfo
		// matches the name exactly.
		String table = "mysql".equals(kind) ? "T_IDX" : "t_idx";

		creater.createTableIndex(dbc.getName(), index("IDX_T_AB", "A,B", 1));
		// 已有同样字段（顺序不同）的索引时不再建
		creater.createTableIndex(dbc.getName(), index("IDX_T_BA", "b, a", 0));
		// "b, a" differs from "A,B" in case, order and spacing, yet IDX_T_BA was not created, and
		// IDX_T_AB still holds A and B as unique.
		assertEquals(Arrays.asList("IDX_T_AB A unique", "IDX_T_AB B unique"), indexes(runner, table));
		// 同名索引字段不同时先删后建
		creater.createTableIndex(dbc.getName(), index("IDX_T_AB", "B", 0));
		// Only column B is left and the unique flag is gone, so the index was rebuilt from the new
		// form.
		assertEquals(Arrays.asList("IDX_T_AB B"), indexes(runner, table));

		creater.removeTableIndex(dbc.getName(), "T_IDX", "IDX_T_AB");
		assertEquals(Arrays.asList(), indexes(runner, table));
		creater.close();
		runner.close();
	}

	private static TablesIndexForm index(String id, String fields, int unique) {
		TablesIndexForm idx = new TablesIndexForm();
		idx.setTableId("T_IDX");
		idx.setIndexId(id);
		idx.setFields(fields);
		idx.setIsUnique(unique);
		return idx;
	}

	/** 主键以外的索引，每列为"索引 字段 [unique]" **/
	private static List<String> indexes(JdbcToolsRunner runner, String table) throws SQLException {
		List<String> result = new ArrayList<>();
		// The first false asks for all indexes, not only unique ones; the second asks for exact
		// rather than approximate data.
		try (ResultSet rs = runner.getConnect().getMetaData().getIndexInfo(null, null, table, false, false)) {
			while (rs.next()) {
				String name = rs.getString("INDEX_NAME").toUpperCase();
				// MySQL names the primary key index PRIMARY, while PostgreSQL uses the lower-cased
				// constraint name, which becomes PK_T_IDX after upper-casing.
				if (!name.startsWith("PK_") && !"PRIMARY".equals(name)) {
					result.add((name + " " + rs.getString("COLUMN_NAME").toUpperCase() + (rs.getBoolean("NON_UNIQUE") ? "" : " unique")));
				}
			}
		}
		// Sorting keeps the assertion independent of the order in which the metadata returns rows.
		result.sort(null);
		return result;
	}
}
