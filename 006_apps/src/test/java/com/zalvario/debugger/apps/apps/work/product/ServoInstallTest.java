package com.zalvario.debugger.apps.apps.work.product;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.zalvario.debugger.apps.ConsoleTestBase;
import com.zalvario.debugger.apps.PlatformDb;
import com.zalvario.stubs.servo.ServoClient;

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
 * 从伺服客户端安装平台（installRunPack.htm）：伺服客户端替身提供 stubs/platform-layout.sh 布置的目录，
 * 基础库与运维库都在 MariaDB（表名区分大小写）；
 * 安装到控制台的 apps/&lt;系统编码&gt; 后启动、停止
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServoInstallTest extends ConsoleTestBase {

	private static final String SYSTEM_ID = "SYS-S";
	private static final String KEY = "servo-key";

	private PlatformDb db;
	private PlatformDb servoDb;
	private ServoClient servo;
	private Path installed;

	@BeforeAll
	void setUp() throws Exception {
		// 从未初始化的控制台开始：不沿用其他测试类设置的运维库
		resetConsole();
		login();
		Path remote = RUN_PATH.resolve("servo-remote");
		db = new PlatformDb(false, "gd_basic").loadSchema()
				.insert("GD_SYSTEM", "SYSTEM_ID,SYSTEM_NAME,IS_BASIC_SYSTEM,IS_MANAGER,DATA_SOURCE_ID,SHOW_ORDER", SYSTEM_ID, "平台", 1, 1, "0000", 1)
				.insert("GD_SYSTEM_MONITOR", "SYSTEM_ID,IP,PORT,PATH,GS_MAIN_VERSION,GS_DATE_VERSION", SYSTEM_ID, "127.0.0.1", 8080, remote.toString(), "1.9.0", "20250601");
		layoutPlatform(PLATFORM_1X_JAR, remote, SYSTEM_ID, db.name);
		// 运行输出目录不复制
		Files.createDirectories(remote.resolve("logs"));
		Files.writeString(remote.resolve("logs/old.log"), "old");
		servo = new ServoClient(0, KEY);
		servoDb = new PlatformDb(false, "gd_servo").loadSchema().insert("SV_CLIENT", "IP,PORT,TRAN_MAC", "127.0.0.1", servo.getPort(), KEY);
		assertOk(get("/debugger/product/createProduct.htm?envName=dev&" + db.form()));
		installed = RUN_PATH.resolve("apps/" + SYSTEM_ID);
	}

	@AfterAll
	void tearDown() throws Exception {
		stopPlatform(installed);
		if (null != servo) {
			servo.stop();
		}
		if (null != db) {
			db.close();
		}
		if (null != servoDb) {
			servoDb.close();
		}
		resetConsole();
	}

	@Test
	@Order(1)
	void refused() throws Exception {
		String install = "/debugger/product/installRunPack.htm?systemId=" + SYSTEM_ID + "&ip=127.0.0.1&port=";
		assertError(get(install + 8080), "您没有设置[运维管理平台]的数据库链接，请先到[基础设置]选项卡设置后再操作，或者选择其他方式安装调试服务");
		assertOk(get("/debugger/product/saveServoDbInfo.htm?" + servoDb.form()));
		assertError(get(install + 8081), "运行记录不存在");
	}

	@Test
	@Order(2)
	void installStartStop() throws Exception {
		JsonObject system = assertOk(get("/debugger/product/installRunPack.htm?systemId=" + SYSTEM_ID + "&ip=127.0.0.1&port=8080")).getAsJsonObject("system");
		assertEquals(installed.toString(), system.get("installPath").getAsString());
		assertEquals("1.9.0", system.get("mainVersion").getAsString());
		assertTrue(Files.exists(installed.resolve("gusenbasic-" + SYSTEM_ID + ".jar")));
		assertTrue(Files.isDirectory(installed.resolve("webresources")));
		assertTrue(Files.exists(installed.resolve("libs/zalvario-debugger-plugins.jar")));
		assertTrue(Files.readString(installed.resolve("libs/application-conf.properties")).contains("golden.debug.systemId=" + SYSTEM_ID));
		assertFalse(Files.exists(installed.resolve("logs")));

		startPlatform(SYSTEM_ID);
		assertOk(get("/debugger/system/stop.htm?systemId=" + SYSTEM_ID));
		assertFalse(Files.exists(installed.resolve("tomcat.pid")));
	}
}
