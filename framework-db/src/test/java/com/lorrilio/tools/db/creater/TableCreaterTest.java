/*
 * Exercises TableCreater against live MySQL and PostgreSQL databases from DbTestSupport.freshDb,
 * and against a mocked Connection for dialects not run here. Every test starts from the
 * three-column T_ORDER form built by orderTable and field, passes it to createOrAlertTable, then
 * reads the result back through JdbcToolsRunner or JDBC metadata. columns and primaryKeys flatten
 * metadata into strings so one expected list serves both servers, and tableName supplies the case
 * each server reports. The mocked test captures each SQL string sent to Statement.execute and
 * compares the list with EXPECTED after collapsing whitespace.
 */
package com.lorrilio.tools.db.creater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.lorrilio.framework.boot.services.utils.datasource.DBDialect;
import com.lorrilio.tools.db.DbTestSupport;
import com.lorrilio.tools.db.bean.DbConfig;
import com.lorrilio.tools.db.bean.TablesFieldForm;
import com.lorrilio.tools.db.bean.TablesForm;
import com.lorrilio.tools.db.tools.DbUtil;
import com.lorrilio.tools.db.tools.JdbcToolsRunner;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;
import org.junit.jupiter.params.provider.ValueSource;
import org.mockito.ArgumentCaptor;

class TableCreaterTest {

	@ParameterizedTest
	@ValueSource(strings = { "mysql", "postgresql" })
	void createThenAlterTable(String kind) throws Exception {
		// Each test passes its own database name to freshDb.
		DbConfig dbc = DbTestSupport.freshDb(kind, "gd005_table");
		TableCreater creater = new TableCreater(dbc);
		JdbcToolsRunner runner = new JdbcToolsRunner(dbc);
		TablesForm tf = orderTable();
		// T_ORDER does not exist yet, so this first call creates it; the later call with the
		// edited form has to alter the existing table.
		creater.createOrAlertTable(dbc.getName(), tf);
		// ID自增：MySQL用auto_increment，PostgreSQL用序列与触发器
		runner.executeSQL("insert into T_ORDER(CODE) values(?)", "a");
		runner.executeSQL("insert into T_ORDER(CODE) values(?)", "b");
		// ID is left out of both inserts, so the values 1 and 2 show the increment column starts
		// at 1 and steps by 1; toString on each value keeps the check independent of whether the
		// driver returns Integer or Long.
		assertEquals("[1, 2]", runner.select("select ID from T_ORDER order by ID").stream().map(r -> r.get("ID").toString()).collect(Collectors.toList()).toString());
		// Each entry is name, size, nullable flag (0 for NOT NULL, 1 for nullable) and remark; ID
		// is INT with no length but reports 10, AMT reports its precision 10, and the apostrophe
		// in CODE's remark has to survive quoting.
		assertEquals(Arrays.asList("ID 10 0 编号", "CODE 20 0 it's", "AMT 10 1 金额"), columns(runner, kind));

		// 改字段长度与精度、加无名称的字段、主键改为(ID,CODE)
		tf.getFields().get(1).setDataLength(40);
		tf.getFields().get(1).setIsPrimary(1);
		tf.getFields().get(2).setDataLength(12);
		// MEMO is nullable and has no display name, so its remark is empty and the trim in columns
		// leaves "MEMO 50 1".
		tf.getFields().add(field("MEMO", "VARCHAR", 50, 1, 0, null));
		creater.createOrAlertTable(dbc.getName(), tf);
		assertEquals(Arrays.asList("ID 10 0 编号", "CODE 40 0 it's", "AMT 12 1 金额", "MEMO 50 1"), columns(runner, kind));
		// primaryKeys sorts its result, so this order is alphabetical, not the column order in the
		// key.
		assertEquals(Arrays.asList("CODE", "ID"), primaryKeys(runner, kind));

		// Dropping is checked through the runner's own table lookup rather than the creater.
		creater.dropTable(dbc.getName(), "T_ORDER");
		assertFalse(runner.checkIsHaveTable("T_ORDER"));
		creater.close();
		runner.close();
	}

	@ParameterizedTest
	@ValueSource(strings = { "mysql", "postgresql" })
	void alterFieldWhoseIdDiffersInCase(String kind) throws Exception {
		DbConfig dbc = DbTestSupport.freshDb(kind, "gd005_table_case");
		TableCreater creater = new TableCreater(dbc);
		JdbcToolsRunner runner = new JdbcToolsRunner(dbc);
		TablesForm tf = orderTable();
		creater.createOrAlertTable(dbc.getName(), tf);
		// 表单字段名小写，与库中字段只差大小写，改长度
		tf.getFields().get(1).setFieldId("code");
		tf.getFields().get(1).setDataLength(40);
		creater.createOrAlertTable(dbc.getName(), tf);
		// Still three columns, with CODE now 40 long: the lower-case "code" matched the existing
		// CODE column instead of being added as a new one.
		assertEquals(Arrays.asList("ID 10 0 编号", "CODE 40 0 it's", "AMT 10 1 金额"), columns(runner, kind));
		creater.close();
		runner.close();
	}

	@Test
	void postgreIncrementFieldWithoutName() throws Exception {
		DbConfig dbc = DbTestSupport.freshDb("postgresql", "gd005_table_inc");
		TableCreater creater = new TableCreater(dbc);
		JdbcToolsRunner runner = new JdbcToolsRunner(dbc);
		TablesForm tf = orderTable();
		// 自增主键未设显示名称
		tf.getFields().get(0).setFieldName(null);
		// Creation has to succeed without a display name for the increment column, and the inserts
		// below still get IDs 1 and 2.
		creater.createOrAlertTable(dbc.getName(), tf);
		runner.executeSQL("insert into T_ORDER(CODE) values(?)", "a");
		runner.executeSQL("insert into T_ORDER(CODE) values(?)", "b");
		assertEquals("[1, 2]", runner.select("select ID from T_ORDER order by ID").stream().map(r -> r.get("ID").toString()).collect(Collectors.toList()).toString());
		creater.close();
		runner.close();
	}

	@Test
	void rerunKeepsPostgreKeyBesideUniqueConstraint() throws Exception {
		DbConfig dbc = DbTestSupport.freshDb("postgresql", "gd005_table_pk");
		TableCreater creater = new TableCreater(dbc);
		JdbcToolsRunner runner = new JdbcToolsRunner(dbc);
		TablesForm tf = orderTable();
		creater.createOrAlertTable(dbc.getName(), tf);
		// The extra unique constraint gives the second run a constraint on T_ORDER other than the
		// key, which it must not mistake for a changed key.
		runner.executeSQL("alter table T_ORDER add constraint UQ_ORDER_CODE unique (CODE)");
		// PostgreSQL folds the unquoted PK_T_ORDER to lower case; the constraint's oid changes if
		// it is dropped and created again, so an equal oid means it was kept.
		String sql = "select oid from pg_constraint where conname = 'pk_t_order'";
		Object oid = runner.select(sql).get(0).get("OID");
		// Rerun with the unchanged form.
		creater.createOrAlertTable(dbc.getName(), tf);
		// 主键未变，不应重建
		assertEquals(oid, runner.select(sql).get(0).get("OID"));
		creater.close();
		runner.close();
	}

	/**
	 * 本机无法运行的数据库：检查TableCreater(DbConfig, Connection)为新表生成的SQL。
	 */
	@ParameterizedTest
	@EnumSource(value = DBDialect.class, names = { "ORACLE", "SQLSERVER", "DM", "SHENTONG" })
	void newTableSqlOnOtherServers(DBDialect d) throws Exception {
		Connection conn = mock(Connection.class);
		Statement st = mock(Statement.class);
		// 查询表是否存在时无结果集，即表不存在
		PreparedStatement ps = mock(PreparedStatement.class);
		when(conn.createStatement()).thenReturn(st);
		// Every statement the creater asks for is one of these two mocks, so all DDL that goes
		// through createStatement lands on st.execute, where the captor collects it.
		when(conn.prepareStatement(anyString())).thenReturn(ps);
		DbConfig dbc = new DbConfig();
		// The dialect reaches TableCreater only through the driver class name that
		// DbUtil.getDbDriver gives for it.
		dbc.setDevice(DbUtil.getDbDriver(d));
		dbc.setUserName("gd");
		new TableCreater(dbc, conn).createOrAlertTable("GD", orderTable());
		ArgumentCaptor<String> sqls = ArgumentCaptor.forClass(String.class);
		verify(st, atLeastOnce()).execute(sqls.capture());
		// Collapsing each run of whitespace to one space and trimming lets EXPECTED hold one-line
		// SQL whatever line breaks and indentation the creater emits.
		List<String> actual = sqls.getAllValues().stream().map(s -> s.replaceAll("\\s+", " ").trim()).collect(Collectors.toList());
		// Comparing whole lists also checks statement order and that no extra statement ran.
		assertEquals(EXPECTED.get(d), actual);
	}

	/**
	 * Oracle, DM and Shentong all use "comment on column" remarks built by withComments; SQL
	 * Server writes remarks with sp_addextendedproperty and also records the table's own remark.
	 * The apostrophe in "it's" is doubled in every dialect, and only Oracle adds a sequence and
	 * trigger for the increment column.
	 */
	private static final Map<DBDialect, List<String>> EXPECTED = Map.of(
			DBDialect.ORACLE, withComments("CREATE TABLE T_ORDER( ID NUMBER(9) NOT NULL , CODE VARCHAR2(20) NOT NULL , AMT DECIMAL(10,2) ,constraint PK_T_ORDER primary KEY (ID))",
					"CREATE SEQUENCE SEQ_T_ORDER START WITH 1 INCREMENT BY 1",
					"CREATE OR REPLACE TRIGGER TG_T_ORDER_ID BEFORE INSERT ON T_ORDER FOR EACH ROW WHEN (NEW.ID IS NULL) BEGIN SELECT SEQ_T_ORDER.NEXTVAL INTO :NEW.ID FROM DUAL; END;"),
			DBDialect.SQLSERVER, Arrays.asList("create table T_ORDER ( ID INT identity , CODE VARCHAR(20) not null , AMT DECIMAL(10,2) null , constraint PK_T_ORDER primary key (ID))",
					"EXEC sp_addextendedproperty 'MS_Description', N'订单','SCHEMA', N'dbo','TABLE', N'T_ORDER'",
					"EXEC sp_addextendedproperty 'MS_Description', N'编号','SCHEMA', N'dbo','TABLE', N'T_ORDER','COLUMN', N'ID'",
					"EXEC sp_addextendedproperty 'MS_Description', N'it''s','SCHEMA', N'dbo','TABLE', N'T_ORDER','COLUMN', N'CODE'",
					"EXEC sp_addextendedproperty 'MS_Description', N'金额','SCHEMA', N'dbo','TABLE', N'T_ORDER','COLUMN', N'AMT'"),
			DBDialect.DM, withComments("CREATE TABLE T_ORDER( ID INT identity(1,1) NOT NULL , CODE VARCHAR(20) NOT NULL , AMT DECIMAL(10,2) ,constraint PK_T_ORDER primary KEY (ID))"),
			DBDialect.SHENTONG, withComments("CREATE TABLE T_ORDER( ID INT AUTO_INCREMENT NOT NULL , CODE VARCHAR(20) NOT NULL , AMT DECIMAL(10,2) ,constraint PK_T_ORDER primary KEY (ID))"));

	/** 建表语句、三条字段注释语句，再接其余语句 **/
	private static List<String> withComments(String create, String... more) {
		// The fixed-size Arrays.asList is copied into an ArrayList so addAll can append the
		// dialect's extra statements after the three remarks.
		List<String> sqls = new ArrayList<>(Arrays.asList(create, "comment on column T_ORDER.ID is '编号'",
				"comment on column T_ORDER.CODE is 'it''s'", "comment on column T_ORDER.AMT is '金额'"));
		sqls.addAll(Arrays.asList(more));
		return sqls;
	}

	/**
	 * ID is INT, NOT NULL, primary key and incrementing; CODE is VARCHAR(20) NOT NULL; AMT is
	 * DECIMAL(10,2) and nullable. The field list is mutable so tests can add MEMO.
	 */
	private static TablesForm orderTable() {
		TablesForm tf = new TablesForm();
		tf.setTableId("T_ORDER");
		tf.setTableName("订单");
		tf.setFields(new ArrayList<>(Arrays.asList(field("ID", "INT", null, 0, 1, "编号"),
				field("CODE", "VARCHAR", 20, 0, 0, "it's"), field("AMT", "DECIMAL", 10, 1, 0, "金额"))));
		tf.getFields().get(0).setIsIncrement(1);
		tf.getFields().get(2).setDataPrecision(2);
		return tf;
	}

	/**
	 * canNull and pk are 0/1 flags; len may be null for a type with no length.
	 */
	private static TablesFieldForm field(String id, String type, Integer len, int canNull, int pk, String name) {
		TablesFieldForm f = new TablesFieldForm();
		f.setTableId("T_ORDER");
		f.setFieldId(id);
		f.setDataType(type);
		f.setDataLength(len);
		f.setIsCanNull(canNull);
		f.setIsPrimary(pk);
		f.setFieldName(name);
		return f;
	}

	/** 每列为"名称 长度 可空 注释" **/
	private static List<String> columns(JdbcToolsRunner runner, String kind) throws SQLException {
		List<String> result = new ArrayList<>();
		// Null catalog and schema do not narrow the search, and "%" matches every column; JDBC
		// returns the rows in column position order.
		try (ResultSet rs = runner.getConnect().getMetaData().getColumns(null, null, tableName(kind), "%")) {
			while (rs.next()) {
				// Names are upper-cased because PostgreSQL reports them in lower case; trim
				// removes the trailing space left when REMARKS is null.
				result.add(String.format("%s %d %d %s", rs.getString("COLUMN_NAME").toUpperCase(), rs.getInt("COLUMN_SIZE"),
						rs.getInt("NULLABLE"), Objects.toString(rs.getString("REMARKS"), "")).trim());
			}
		}
		return result;
	}

	private static List<String> primaryKeys(JdbcToolsRunner runner, String kind) throws SQLException {
		List<String> result = new ArrayList<>();
		try (ResultSet rs = runner.getConnect().getMetaData().getPrimaryKeys(null, null, tableName(kind))) {
			while (rs.next()) {
				result.add(rs.getString("COLUMN_NAME").toUpperCase());
			}
		}
		// A null comparator sorts the names in natural String order.
		result.sort(null);
		return result;
	}

	private static String tableName(String kind) {
		// MySQL keeps T_ORDER as written, while PostgreSQL folds unquoted names to lower case, so
		// metadata lookups need "t_order" there.
		return "mysql".equals(kind) ? "T_ORDER" : "t_order";
	}
}
