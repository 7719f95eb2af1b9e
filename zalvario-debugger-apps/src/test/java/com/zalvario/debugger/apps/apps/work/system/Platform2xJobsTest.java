/*
 * Runs a 2.x platform package through the console in the order fixed by @Order: JDK 17 setup and
 * install, start, dev-user cookie checks on the platform, command forwarding and script reading,
 * then stop. The console binds to a free port picked once when the class loads, because install
 * writes a push address taken from server.port. setUp seeds one system with one procedure
 * function, registers it as the dev product and lays out the platform directory. tearDown stops
 * the platform, closes the database and resets the console, including the JDK 17 setting.
 */
package com.zalvario.debugger.apps.apps.work.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zalvario.debugger.apps.ConsoleTestBase;
import com.zalvario.debugger.apps.PlatformDb;
import com.zalvario.debugger.apps.application.DebuggerApplication;
import com.zalvario.debugger.apps.common.utils.base.impl.ServerTools;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * 平台 2.x 替身上的作业：设置 JDK 17 目录、安装 2.x 安装目录（未设置 JDK 17 目录时拒绝）、启动，
 * 在平台上取开发用户 Cookie、转发调试命令、调用调试插件接口，再停止。
 * 控制台用固定端口：安装时写给平台的推送地址取 server.port。需先构建 stubs/platform-2x。
 */
@SpringBootTest(classes = DebuggerApplication.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class Platform2xJobsTest extends ConsoleTestBase {

	private static final String SYSTEM_ID = "SYS-Q";
	/**
	 * Resolved relative to the module directory; the jar must already be built when setUp calls
	 * layoutPlatform.
	 */
	private static final Path PLATFORM_JAR = Paths.get("../stubs/platform-2x/target/gusen-platform-2x.jar");
	/** 本机的 JDK 17：运行测试的 JVM */
	private static final String JDK17 = System.getProperty("java.home");

	/**
	 * Picked once, so consolePort and every request agree on the same port.
	 */
	private static final int CONSOLE_PORT = ServerTools.getFreePort();

	/**
	 * Supplies server.port before the Spring context starts, so DEFINED_PORT binds the console to
	 * CONSOLE_PORT.
	 */
	@DynamicPropertySource
	static void consolePort(DynamicPropertyRegistry registry) {
		registry.add("server.port", () -> CONSOLE_PORT);
	}

	private PlatformDb db;
	private Path plat;

	@BeforeAll
	void setUp() throws Exception {
		login();
		// Only procedure PR-1 with function calc is seeded, and commandAndPlugins later reads its
		// script back.
		db = new PlatformDb(false, "gd_plat2").loadSchema()
				.insert("GD_SYSTEM", "SYSTEM_ID,SYSTEM_NAME,IS_BASIC_SYSTEM,IS_MANAGER,DATA_SOURCE_ID,SHOW_ORDER", SYSTEM_ID, "平台", 1, 1, "0000", 1)
				.insert("GD_PROCEDURE", "PROCEDURE_ID,PROCEDURE_ALIAS_ID,DATA_SOURCE_ID", "PR-1", "proc1", "0000")
				.insert("GD_PROCEDURE_SCRIPT", "PROCEDURE_ID,FUN_ID,FUN_SCRIPT", "PR-1", "calc", "fun script");
		assertOk(get("/debugger/product/createProduct.htm?envName=dev&" + db.form()));

		plat = RUN_PATH.resolve("platform2x");
		layoutPlatform(PLATFORM_JAR, plat, SYSTEM_ID, db.name);
	}

	@AfterAll
	void tearDown() throws Exception {
		stopPlatform(plat);
		// db stays null if setUp failed before assigning it.
		if (null != db) {
			db.close();
		}
		// 还原为未初始化的控制台（连同设置的 JDK 17 目录），不把本类的调试系统留给其他测试类
		resetConsole();
	}

	@Test
	@Order(1)
	void setJdkHomeAndInstall() throws Exception {
		String install = "/debugger/product/installLocalPack.htm?systemId=" + SYSTEM_ID + "&path=" + plat;
		// Install is refused while no JDK 17 directory is set, so this call must come before
		// setJdkHome.
		assertError(get(install), "您还未设置JDK17目录，请先设置后再操作");
		// RUN_PATH has no bin/java and is rejected; the JVM running the test is then accepted and
		// echoed back as path.
		assertError(get("/debugger/product/setJdkHome.htm?field=jdk17Home&path=" + RUN_PATH), "JDK目录无效，文件[" + RUN_PATH + "/bin/java]不存在");
		assertEquals(JDK17, assertOk(get("/debugger/product/setJdkHome.htm?field=jdk17Home&path=" + JDK17)).get("path").getAsString());

		JsonObject system = assertOk(get(install)).getAsJsonObject("system");
		// Install reports main version 2.0.0 and places the JDK 17 plugin jar under libs.
		assertEquals("2.0.0", system.get("mainVersion").getAsString());
		assertTrue(Files.exists(plat.resolve("libs/zalvario-debugger-plugins-jdk17.jar")));
		// service.sh 用 env.sh 里的 JDK 17 启动平台
		assertEquals("JAVA_HOME=" + JDK17, Files.readString(plat.resolve("env.sh")));
	}

	@Test
	@Order(2)
	void start() throws Exception {
		// Relies on the install done in order 1.
		startPlatform(SYSTEM_ID);
	}

	@Test
	@Order(3)
	void devUserCookie() throws Exception {
		// 不带 Cookie 的请求：DevUserInitFilter2x 发给开发用户 Cookie，其令牌每次启动随机生成，不是固定常量
		URI uri = URI.create("http://127.0.0.1:" + systemPort() + "/gdpaas/home/parseScriptId.htm");
		HttpResponse<String> res = HttpClient.newHttpClient().send(HttpRequest.newBuilder(uri).build(), HttpResponse.BodyHandlers.ofString());
		// Takes the first dev cookie whose value starts with 0000@; splitting on ; keeps only
		// name=value, dropping attributes such as the path.
		String cookie = res.headers().allValues("Set-Cookie").stream().filter(c -> c.startsWith("GdFaasDev=0000@")).findFirst().orElse(null);
		assertNotNull(cookie, res.headers().toString());
		cookie = cookie.split(";")[0];
		assertNotEquals("GdFaasDev=0000@debugger", cookie);
		// 带上这个 Cookie 的请求仍是同一开发用户：不再发新的 Cookie
		res = HttpClient.newHttpClient().send(HttpRequest.newBuilder(uri).header("Cookie", cookie).build(), HttpResponse.BodyHandlers.ofString());
		assertTrue(res.headers().allValues("Set-Cookie").stream().noneMatch(c -> c.startsWith("GdFaasDev=")), res.headers().toString());
	}

	@Test
	@Order(4)
	void commandAndPlugins() throws Exception {
		// 控制台 -> 平台 runDebugCommand -> DebugCommand2x 转发 /gdpaas/debugger/command.htm（应答带推送计数）
		assertTrue(assertOk(get("/develop/debug/command.htm?systemId=" + SYSTEM_ID + "&command=next")).has("count"));
		// 007 的 parseScriptId 与 001 的 getDebugScript
		String scriptId = URLEncoder.encode("Pro|proc1|calc", StandardCharsets.UTF_8);
		assertEquals("fun script", assertOk(get("/develop/debug/getScript.htm?scriptId=" + scriptId)).get("script").getAsString());
	}

	@Test
	@Order(5)
	void stop() throws Exception {
		// Stopping must remove tomcat.pid from the platform directory.
		assertOk(get("/debugger/system/stop.htm?systemId=" + SYSTEM_ID));
		assertFalse(Files.exists(plat.resolve("tomcat.pid")));
	}

	/**
	 * Reads the port of the first system of the first data source; with one seeded system that is
	 * SYS-Q.
	 */
	private int systemPort() throws Exception {
		JsonArray dss = assertOk(get("/debugger/product/loadProductInfo.htm")).getAsJsonObject("bean").getAsJsonArray("datasources");
		return dss.get(0).getAsJsonObject().getAsJsonArray("systems").get(0).getAsJsonObject().get("port").getAsInt();
	}
}
