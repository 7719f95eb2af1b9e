/*
 * Tests JdbcToolsRunner on MySQL and PostgreSQL through runnerWithTable, which creates T_RUN with
 * a named primary key and an index on NAME in a fresh database. The tests cover inserts and
 * updates with positional, named and bean parameters, mapped and bean results, counts, table
 * checks, streaming fetch with an early stop, and reading table structure back through
 * getDbTables.
 */
package com.lorrilio.tools.db.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrilio.tools.db.DbTestSupport;
import com.lorrilio.tools.db.bean.TablesForm;
import com.lorrilio.tools.db.bean.TablesIndexForm;
import com.lorrilio.tools.db.tools.event.RowResultEvent;
import com.lorrilio.tools.db.tools.event.RowResultHandler;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class JdbcToolsRunnerTest {

	/**
	 * Bean passed to insert and select as a parameter source and requested back from select as a
	 * result type.
	 */
	public static class Row {
		private Integer id;
		private String name;

		public Integer getId() {
			return id;
		}

		public void setId(Integer id) {
			this.id = id;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
	}

	@ParameterizedTest
	@ValueSource(strings = { "mysql", "postgresql" })
	void queriesAndUpdates(String kind) throws Exception {
		JdbcToolsRunner runner = runnerWithTable(kind, "gd005_run_query");
		Row row = new Row();
		row.setId(1);
		row.setName("a");
		// With a bean argument, insert returns the update count 1.
		assertEquals(1, runner.insert("insert into T_RUN (id, name) values (?, ?)", row));
		// Values bind to the placeholders in order; AMT gets a BigDecimal to match its
		// DECIMAL(10,2) column.
		assertEquals(1, runner.executeSQL("insert into T_RUN (ID, NAME, AMT) values (?, ?, ?)", 2, "b", new BigDecimal("1.50")));

		// The named parameter :id is filled from row, whose id is 1, so the first row is selected.
		List<Map<String, Object>> maps = runner.select("select NAME, AMT from T_RUN where ID = :id", row);
		assertEquals("a", maps.get(0).get("NAME"));
		// Row 1 was inserted without AMT, so its value is null.
		assertEquals(null, maps.get(0).get("AMT"));
		// Rows are mapped onto Row objects, and the trailing 0 binds to the "?".
		List<Row> rows = runner.select("select ID, NAME from T_RUN where ID > ? order by ID", Row.class, 0);
		assertEquals("[1 a, 2 b]", rows.stream().map(r -> r.getId() + " " + r.getName()).collect(Collectors.toList()).toString());
		// count returns the single value of the count query, here 2 rows.
		assertEquals(2, runner.count("select count(*) from T_RUN"));
		assertTrue(runner.checkIsHaveTable("T_RUN"));
		assertFalse(runner.checkIsHaveTable("T_NONE"));
		runner.close();
	}

	@ParameterizedTest
	@ValueSource(strings = { "mysql", "postgresql" })
	void fetchStopsWhenHandlerStops(String kind) throws Exception {
		JdbcToolsRunner runner = runnerWithTable(kind, "gd005_run_fetch");
		// Both servers accept the multi-row VALUES list.
		runner.executeSQL("insert into T_RUN (ID, NAME) values (1, 'a'), (2, 'b')");
		List<Object> seen = new ArrayList<>();
		runner.fetch("select ID, NAME from T_RUN where ID > ? order by ID", new RowResultHandler<Map<String, Object>>() {
			@Override
			public void handleResult(RowResultEvent<? extends Map<String, Object>> event) {
				seen.add(event.getResultObject().get("NAME"));
				// Stopping on the first row means the second is never handled; complete then
				// reports total 1 and isStop true.
				event.stop();
			}

			@Override
			public void complete(int total, boolean isStop) {
				seen.add(total + " " + isStop);
			}
		}, 0);
		assertEquals(Arrays.asList("a", "1 true"), seen);
		runner.close();
	}

	@ParameterizedTest
	@ValueSource(strings = { "mysql", "postgresql" })
	void getDbTablesReadsFieldsKeysAndIndexes(String kind) throws Exception {
		JdbcToolsRunner runner = runnerWithTable(kind, "gd005_run_tables");
		// The exact match on "T_RUN" passes on PostgreSQL too, so table ids come back upper case
		// there.
		TablesForm table = runner.getDbTables().stream().filter(t -> "T_RUN".equals(t.getTableId())).findFirst().get();
		// 字段：ID 类型 是否主键 是否可空
		assertEquals(Arrays.asList("ID INT 1 0", "NAME VARCHAR null 0", "AMT DECIMAL null 1"), table.getFields().stream()
				.map(f -> f.getFieldId() + " " + f.getDataType() + " " + f.getIsPrimary() + " " + f.getIsCanNull()).collect(Collectors.toList()));
		// The index id is compared ignoring case because the servers report it differently.
		TablesIndexForm index = table.getIndexs().stream().filter(i -> "IDX_RUN_NAME".equalsIgnoreCase(i.getIndexId())).findFirst().get();
		// getFields is a string of column names, and isUnique is 0 for a plain index.
		assertEquals("NAME 0", index.getFields().toUpperCase() + " " + index.getIsUnique());
		runner.close();
	}

	private static JdbcToolsRunner runnerWithTable(String kind, String db) throws Exception {
		// The caller closes the returned runner.
		JdbcToolsRunner runner = new JdbcToolsRunner(DbTestSupport.freshDb(kind, db));
		runner.executeSQL("create table T_RUN (ID int not null, NAME varchar(20) not null, AMT decimal(10,2), constraint PK_T_RUN primary key (ID))");
		runner.executeSQL("create index IDX_RUN_NAME on T_RUN (NAME)");
		return runner;
	}
}
