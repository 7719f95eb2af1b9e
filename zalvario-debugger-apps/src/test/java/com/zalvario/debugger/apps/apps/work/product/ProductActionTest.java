/*
 * Runs ordered tests on one product, with a single login shared by the per-class instance. First
 * it rejects bad or non-platform databases, then creates the product from a MariaDB base database.
 * It reads back the systems grouped by data source, rescans systems, and switches the debug
 * system. It then saves the PostgreSQL data source, the servo database and the JDK path, and
 * finally the data-source list. Later steps depend on earlier ones, for example the list's naming
 * depends on the debug switch in order 4.
 */
package com.zalvario.debugger.apps.apps.work.product;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zalvario.debugger.apps.ConsoleTestBase;
import com.zalvario.debugger.apps.PlatformDb;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * 产品信息（/debugger/product）与数据源列表（/debugger/system/getDataSourceList.htm）：
 * 基础库在 MariaDB，第二个数据源 DS-PG 在 PostgreSQL；各测试按顺序在同一个产品上进行
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ProductActionTest extends ConsoleTestBase {

	/**
	 * The column order must match the value order of the inserts below: id, name, display name,
	 * basic flag, manager flag, master id, data source id, show order.
	 */
	private static final String SYSTEM_COLS = "SYSTEM_ID,SYSTEM_NAME,DIS_NAME,IS_BASIC_SYSTEM,IS_MANAGER,MASTER_SYSTEM_ID,DATA_SOURCE_ID,SHOW_ORDER";

	private PlatformDb basic;
	private PlatformDb ds;

	@BeforeAll
	void setUp() throws Exception {
		login();
		basic = new PlatformDb(false, "gd_basic");
		// Only the PostgreSQL database gets its schema here. The base database stays empty until
		// createProduct has checked the empty case.
		ds = new PlatformDb(true, "gd_ds").loadSchema();
	}

	@AfterAll
	void tearDown() throws Exception {
		// Both databases are dropped, then the console is reset, so other classes do not inherit a
		// product whose databases no longer exist.
		basic.close();
		ds.close();
		// 库已删除：还原为未初始化的控制台，不把本类的项目留给其他测试类
		resetConsole();
	}

	private JsonObject bean() throws Exception {
		return assertOk(get("/debugger/product/loadProductInfo.htm")).getAsJsonObject("bean");
	}

	@Test
	@Order(1)
	void createProduct() throws Exception {
		// Blanking only the user name, by replacing userName=gdtest in the form, triggers the
		// missing-user validation.
		assertError(get("/debugger/product/createProduct.htm?envName=dev&" + basic.form().replace("userName=gdtest", "userName=")), "请填写数据库登录用户");
		// 库中还没有 GD_SYSTEM
		assertError(get("/debugger/product/createProduct.htm?envName=dev&" + basic.form()), "当前数据库不是星河主数据库，请核实");

		// Two basic systems on data source 0000 are set up: SYS-B, the manager, and SYS-B2, not a
		// manager. A business system, SYS-D, sits on DS-PG. SYS-B gets two monitor rows with
		// different date versions.
		basic.loadSchema()
				.insert("GD_SYSTEM", SYSTEM_COLS, "SYS-B", "基础", "主控台", 1, 1, null, "0000", 2)
				.insert("GD_SYSTEM", SYSTEM_COLS, "SYS-B2", "基础2", "备用台", 1, 0, null, "0000", 1)
				.insert("GD_SYSTEM", SYSTEM_COLS, "SYS-D", "业务", "业务系统", 0, 0, "SYS-B", "DS-PG", 1)
				.insert("GD_SYSTEM_MONITOR", "SYSTEM_ID,IP,PORT,GS_DATE_VERSION", "SYS-B", "127.0.0.1", 8080, "20240101")
				.insert("GD_SYSTEM_MONITOR", "SYSTEM_ID,IP,PORT,GS_DATE_VERSION", "SYS-B", "127.0.0.1", 8081, "20241217");
		assertOk(get("/debugger/product/createProduct.htm?envName=dev&" + basic.form()));
	}

	@Test
	@Order(2)
	void loadProductInfo() throws Exception {
		JsonObject bean = bean();
		assertEquals("dev", bean.get("envName").getAsString());
		assertEquals(basic.name, bean.getAsJsonObject("basicDb").get("name").getAsString());
		// 系统按数据源分组；仅 0000 组带基础库连接；管控系统可调试，其余基础系统不可
		JsonArray dss = bean.getAsJsonArray("datasources");
		// Two groups, 0000 and DS-PG. Only 0000 gets a database connection, taken from the base
		// database.
		assertEquals(2, dss.size());
		JsonObject d0 = dss.get(0).getAsJsonObject();
		assertEquals("0000", d0.get("dataSourceId").getAsString());
		assertEquals(basic.name, d0.getAsJsonObject("dbInfo").get("name").getAsString());
		JsonObject sysB = d0.getAsJsonArray("systems").get(0).getAsJsonObject();
		assertEquals("SYS-B", sysB.get("systemId").getAsString());
		// SYS-B is first in the group and is the debug system, because it is the manager; the
		// second basic system has isDebug 0.
		assertEquals(1, sysB.get("isDebug").getAsInt());
		// The first run listed for SYS-B is the one with date version 20241217, which is the
		// port-8081 row.
		assertEquals("20241217", sysB.getAsJsonArray("runs").get(0).getAsJsonObject().get("gsDateVersion").getAsString());
		assertEquals(0, d0.getAsJsonArray("systems").get(1).getAsJsonObject().get("isDebug").getAsInt());
		JsonObject d1 = dss.get(1).getAsJsonObject();
		assertEquals("DS-PG", d1.get("dataSourceId").getAsString());
		// No connection has been saved for DS-PG yet; that happens in order 5.
		assertTrue(d1.get("dbInfo").isJsonNull());
	}

	@Test
	@Order(3)
	void initSystemInfo() throws Exception {
		// Inserted after the product was created, so only a rescan through initSystemInfo can show
		// it.
		basic.insert("GD_SYSTEM", SYSTEM_COLS, "SYS-E", "新增", "新增系统", 0, 0, "SYS-B", "DS-PG", 0);
		JsonArray systems = assertOk(get("/debugger/product/initSystemInfo.htm")).getAsJsonObject("bean")
				.getAsJsonArray("datasources").get(1).getAsJsonObject().getAsJsonArray("systems");
		assertEquals(2, systems.size());
		// SYS-E appears second in the DS-PG group, after SYS-D, even though its show order is
		// lower.
		assertEquals("SYS-E", systems.get(1).getAsJsonObject().get("systemId").getAsString());
	}

	@Test
	@Order(4)
	void setDebugSystem() throws Exception {
		// Only systems on the main data source can become the debug system.
		assertError(get("/debugger/product/setDebugSystem.htm?systemId=SYS-D"), "非主数据，不可设置调试状态");

		JsonObject data = assertOk(get("/debugger/product/setDebugSystem.htm?systemId=SYS-B2"));
		assertEquals("SYS-B", data.get("oldSystemId").getAsString());
		JsonArray systems = bean().getAsJsonArray("datasources").get(0).getAsJsonObject().getAsJsonArray("systems");
		// After the switch the flags have swapped: SYS-B now has 0 and SYS-B2 has 1.
		assertEquals(0, systems.get(0).getAsJsonObject().get("isDebug").getAsInt());
		assertEquals(1, systems.get(1).getAsJsonObject().get("isDebug").getAsInt());
	}

	@Test
	@Order(5)
	void saveDataSourceDbInfo() throws Exception {
		JsonObject form = assertOk(get("/debugger/product/saveDataSourceDbInfo.htm?dataSourceId=DS-PG&" + ds.form())).getAsJsonObject("dsform");
		// The console builds the JDBC URL and the driver class from the PostgreSQL form fields.
		assertEquals("jdbc:postgresql://127.0.0.1:5432/" + ds.name, form.get("url").getAsString());
		assertEquals("org.postgresql.Driver", form.get("device").getAsString());
		JsonObject dbInfo = bean().getAsJsonArray("datasources").get(1).getAsJsonObject().getAsJsonObject("dbInfo");
		assertEquals(ds.name, dbInfo.get("name").getAsString());
	}

	@Test
	@Order(6)
	void saveServoDbInfo() throws Exception {
		// 替身库中含 SV_CLIENT，可作运维库
		assertOk(get("/debugger/product/saveServoDbInfo.htm?" + basic.form()));
		assertEquals(basic.name, bean().getAsJsonObject("servoDb").get("name").getAsString());
	}

	@Test
	@Order(7)
	void setJdkHome() throws Exception {
		String jdk = System.getProperty("java.home");
		// The running JVM's java.home has bin/java, so it is accepted and echoed back.
		assertEquals(jdk, assertOk(get("/debugger/product/setJdkHome.htm?field=jdk17Home&path=" + jdk)).get("path").getAsString());
		assertEquals(jdk, bean().get("jdk17Home").getAsString());

		Path empty = Files.createTempDirectory(RUN_PATH, "jdk");
		// An empty directory is rejected, with a message naming the missing bin/java under the
		// given path.
		assertError(get("/debugger/product/setJdkHome.htm?field=jdk17Home&path=" + empty), "JDK目录无效，文件[" + empty + "/bin/java]不存在");
	}

	@Test
	@Order(8)
	void getDataSourceList() throws Exception {
		JsonArray list = assertOk(get("/debugger/system/getDataSourceList.htm")).getAsJsonArray("list");
		// 调试系统所在数据源以调试系统命名；DS-PG 中没有已安装且属于调试系统的系统
		assertEquals("备用台", list.get(0).getAsJsonObject().get("dataSourceName").getAsString());
		assertEquals("未知", list.get(1).getAsJsonObject().get("dataSourceName").getAsString());
	}

	@Test
	@Order(9)
	void getDataSourceListWithoutDebugSystem() throws Exception {
		// 基础系统都不是管控系统：没有调试系统，数据源都标为“未知”
		try (PlatformDb nodebug = new PlatformDb(false, "gd_nodebug").loadSchema()
				.insert("GD_SYSTEM", SYSTEM_COLS, "SYS-N", "基础", "无管控", 1, 0, null, "0000", 1)) {
			// Creating a product again replaces the current one. The try block then drops this
			// database at its end.
			assertOk(get("/debugger/product/createProduct.htm?envName=dev&" + nodebug.form()));
			JsonArray list = assertOk(get("/debugger/system/getDataSourceList.htm")).getAsJsonArray("list");
			assertEquals(1, list.size());
			// With no manager among the basic systems there is no debug system, so the single data
			// source is shown as unknown.
			assertEquals("未知", list.get(0).getAsJsonObject().get("dataSourceName").getAsString());
		}
	}
}
