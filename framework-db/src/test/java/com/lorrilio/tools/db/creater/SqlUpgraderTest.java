/*
 * Exercises SqlUpgrader and JdbcToolsRunner against fresh MySQL and PostgreSQL databases. Each
 * upgrade group carries a target ID and a version, and each step pairs a count query, a comparison
 * code and a number with a script. The tests show that a group's version is recorded in
 * sys_plugin_setup so the group runs only once. They also show that a failing group is rolled back
 * along with its version row. Other tests cover named and positional parameter binding, and how a
 * row read error surfaces through select and fetch.
 */
package com.lorrilio.tools.db.creater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lorrilio.framework.boot.utils.exception.BaseException;
import com.lorrilio.tools.db.DbTestSupport;
import com.lorrilio.tools.db.bean.DbConfig;
import com.lorrilio.tools.db.bean.SqlUpgradeForm;
import com.lorrilio.tools.db.bean.SqlUpgradeGroupForm;
import com.lorrilio.tools.db.tools.JdbcToolsRunner;
import com.lorrilio.tools.db.tools.event.RowResultEvent;
import com.lorrilio.tools.db.tools.event.RowResultHandler;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class SqlUpgraderTest {

	@ParameterizedTest
	@ValueSource(strings = { "mysql", "postgresql" })
	void executeRunsGroupOnceByVersion(String kind) throws Exception {
		JdbcToolsRunner runner = new JdbcToolsRunner(prepare(kind, "gd005_upgrade"));
		SqlUpgrader upgrader = new SqlUpgrader(runner.getDbc());
		// The first script must have both comments skipped and must not split at the semicolon
		// inside 'a;b'. With T_UP empty, its count is 0, and code 4 against 0 runs it. The second
		// step's count is also 0, but code 1 against 0 skips it, so row 3 never appears.
		SqlUpgradeGroupForm group = group("2",
				step("select count(*) from T_UP", 4, 0, "-- 初始数据\ninsert into T_UP values (1, 'a;b');\n/* 第二行 */insert into T_UP values (2, 'c');"),
				step("select count(*) from T_UP where ID = 9", 1, 0, "insert into T_UP values (3, 'd')"));
		upgrader.execute(Collections.singletonList(group));
		// 版本2已执行过，再次执行时跳过
		upgrader.execute(Collections.singletonList(group));
		// Rows 1 and 2 appear once each, so the second execute ran nothing.
		assertEquals("[1 a;b, 2 c]", runner.select("select ID, NAME from T_UP order by ID").stream()
				.map(r -> r.get("ID") + " " + r.get("NAME")).collect(Collectors.toList()).toString());
		// The version is stored as VALUE, under the group's unionId as TARGET_ID.
		assertEquals("2", runner.select("select VALUE from sys_plugin_setup where TARGET_ID = ?", "GD_TEST").get(0).get("VALUE"));
		// The upgrader and the runner are closed separately, each on its own.
		upgrader.close();
		runner.close();
	}

	@ParameterizedTest
	@ValueSource(strings = { "mysql", "postgresql" })
	void failedGroupRollsBack(String kind) throws Exception {
		JdbcToolsRunner runner = new JdbcToolsRunner(prepare(kind, "gd005_upgrade_fail"));
		SqlUpgrader upgrader = new SqlUpgrader(runner.getDbc());
		// The second statement hits a missing table after the first has already inserted a row.
		SqlUpgradeGroupForm group = group("1", step("select count(*) from T_UP", 4, 0, "insert into T_UP values (1, 'a');insert into T_NONE values (1)"));
		assertThrows(BaseException.class, () -> upgrader.execute(Collections.singletonList(group)));
		// An empty table and no version row show that the insert was rolled back and the version
		// was not recorded.
		assertEquals(0, runner.count("select count(*) from T_UP"));
		assertEquals(0, runner.count("select count(*) from sys_plugin_setup"));
		upgrader.close();
		runner.close();
	}

	@ParameterizedTest
	@ValueSource(strings = { "mysql", "postgresql" })
	void runnerBindsNamedAndDeleteParams(String kind) throws Exception {
		JdbcToolsRunner runner = new JdbcToolsRunner(prepare(kind, "gd005_script"));
		Map<String, Object> row = new HashMap<>();
		row.put("ID", 1);
		row.put("NAME", "a");
		// 变量名紧贴右括号
		assertEquals(1, runner.executeSQL("insert into T_UP (ID, NAME) values (:ID, :NAME)", row));
		row.put("ID", 2);
		row.put("NAME", "b");
		// A newline after the comma must also end one name and start the next.
		assertEquals(1, runner.executeSQL("insert into T_UP (ID, NAME) values (:ID,\n:NAME)", row));
		// (:ID) binds from the same map, where ID is now 2, so the query reads row 2.
		assertEquals("b", runner.select("select NAME from T_UP where ID in (:ID)", row).get(0).get("NAME"));
		// 条件以大写AND连接
		assertEquals(1, runner.delete("delete from T_UP where ID = ? AND NAME = ?", row));
		// Only row 1 is left, which confirms that the delete matched on both ID and NAME.
		assertEquals("[1 a]", runner.select("select ID, NAME from T_UP order by ID").stream()
				.map(r -> r.get("ID") + " " + r.get("NAME")).collect(Collectors.toList()).toString());
		runner.close();
	}

	@Test
	void runnerReportsRowReadError() throws Exception {
		// The money type used below exists only in PostgreSQL, so this test runs only there.
		JdbcToolsRunner runner = new JdbcToolsRunner(DbTestSupport.freshDb("postgresql", "gd005_script_read"));
		// 第二行的金额1000读作"$1,000.00"，驱动取值时出错
		String sql = "select V from (values (1::money), (1000::money)) t(V)";
		// select reports the read failure as an unchecked exception.
		assertThrows(RuntimeException.class, () -> runner.select(sql));
		List<Object> seen = new ArrayList<>();
		// fetch instead throws the SQLException itself, after handing over the rows it has already
		// read.
		assertThrows(SQLException.class, () -> runner.fetch(sql, new RowResultHandler<Map<String, Object>>() {
			@Override
			public void handleResult(RowResultEvent<? extends Map<String, Object>> event) {
				seen.add(event.getResultObject().get("V"));
			}

			@Override
			public void complete(int total, boolean isStop) {
				seen.add(total + " " + isStop);
			}
		}));
		// Only the first row's 1.0 was seen and complete never ran, so a read error ends fetch
		// without the completion callback.
		assertEquals(Arrays.asList(1.0), seen);
		runner.close();
	}

	/**
	 * Creates the table the upgrader writes versions to and the table the scripts fill, then
	 * closes its own runner so that each test opens a new one.
	 */
	private static DbConfig prepare(String kind, String db) throws Exception {
		DbConfig dbc = DbTestSupport.freshDb(kind, db);
		JdbcToolsRunner runner = new JdbcToolsRunner(dbc);
		runner.executeSQL("create table sys_plugin_setup (TARGET_ID varchar(50), VALUE varchar(50))");
		runner.executeSQL("create table T_UP (ID int, NAME varchar(10))");
		runner.close();
		return dbc;
	}

	/**
	 * The unionId set here becomes TARGET_ID in sys_plugin_setup, and the steps run in the order
	 * given.
	 */
	private static SqlUpgradeGroupForm group(String version, SqlUpgradeForm... steps) {
		SqlUpgradeGroupForm group = new SqlUpgradeGroupForm();
		group.setUnionId("GD_TEST");
		group.setVersion(version);
		group.setSqls(Arrays.asList(steps));
		return group;
	}

	private static SqlUpgradeForm step(String countSql, int opt, int num, String upgradeSql) {
		SqlUpgradeForm step = new SqlUpgradeForm();
		step.setCountSql(countSql);
		step.setCountOpt(opt);
		step.setCountNum(num);
		step.setUpgradeSql(upgradeSql);
		return step;
	}
}
