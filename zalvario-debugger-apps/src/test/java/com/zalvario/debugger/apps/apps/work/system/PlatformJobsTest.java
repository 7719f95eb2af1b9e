/*
 * Drives a 1.x platform through the console's whole life cycle in @Order sequence. The steps are:
 * install with its error cases, start and read the log and config, home redirect, breakpoints and
 * script reading with override files, command push to a subscriber, stop with a port change, and
 * uninstall. Each step relies on the platform directory and console config left by the step
 * before. The console binds to a free port fixed at class load, since install writes a push
 * address from server.port. A background thread feeds pushed events from the subscribe stream into
 * events, and nextEvent takes them with a timeout.
 */
package com.zalvario.debugger.apps.apps.work.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalvario.debugger.apps.ConsoleTestBase;
import com.zalvario.debugger.apps.PlatformDb;
import com.zalvario.debugger.apps.application.DebuggerApplication;
import com.zalvario.debugger.apps.common.utils.base.impl.ServerTools;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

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
 * 平台 1.x 替身上的作业：用 stubs/platform-layout.sh 布置安装目录，控制台安装、启动（service.sh）、
 * 读日志与配置、转发调试接口、推送调试命令、调试覆盖文件，再停止、卸载。
 * 控制台用固定端口：安装时写给平台的推送地址取 server.port。需先构建 stubs/platform-1x。
 */
@SpringBootTest(classes = DebuggerApplication.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PlatformJobsTest extends ConsoleTestBase {

	private static final String SYSTEM_ID = "SYS-P";
	/**
	 * Run jar the install looks for; for SYS-P it is gusenbasic-SYS-P.jar, which also appears in
	 * the error message installLocalPack expects.
	 */
	private static final String RUN_JAR = "gusenbasic-" + SYSTEM_ID + ".jar";

	/**
	 * Picked once, so the registered server.port and the port used by requests match.
	 */
	private static final int CONSOLE_PORT = ServerTools.getFreePort();

	@DynamicPropertySource
	static void consolePort(DynamicPropertyRegistry registry) {
		registry.add("server.port", () -> CONSOLE_PORT);
	}

	private PlatformDb db;
	private Path plat;
	/**
	 * Filled by the reader thread in readEvents and drained by the test thread in nextEvent; the
	 * blocking queue is what both threads share.
	 */
	private final BlockingQueue<JsonObject> events = new LinkedBlockingQueue<>();

	@BeforeAll
	void setUp() throws Exception {
		login();
		// Seeds one page, one procedure function and one select component, each with the script
		// text that breakPointsAndScripts expects back.
		db = new PlatformDb(false, "gd_plat").loadSchema()
				.insert("GD_SYSTEM", "SYSTEM_ID,SYSTEM_NAME,IS_BASIC_SYSTEM,IS_MANAGER,DATA_SOURCE_ID,SHOW_ORDER", SYSTEM_ID, "平台", 1, 1, "0000", 1)
				.insert("GD_MODULE_PAGE", "PAGE_ID,PAGE_ALIAS_ID,SYSTEM_ID,XML", "PG-1", "page1", SYSTEM_ID, "{\"compScript\":\"page script\"}")
				.insert("GD_PROCEDURE", "PROCEDURE_ID,PROCEDURE_ALIAS_ID,DATA_SOURCE_ID", "PR-1", "proc1", "0000")
				.insert("GD_PROCEDURE_SCRIPT", "PROCEDURE_ID,FUN_ID,FUN_SCRIPT", "PR-1", "calc", "fun script")
				.insert("GD_MODULE_COMPS", "COMP_ID,COMP_ALIAS_ID,DATA_SOURCE_ID,URL_TYPE,XML", "CP-1", "sel1", "0000", 2, "{\"compScript\":\"sel script\"}");
		assertOk(get("/debugger/product/createProduct.htm?envName=dev&" + db.form()));

		plat = RUN_PATH.resolve("platform");
		layoutPlatform(PLATFORM_1X_JAR, plat, SYSTEM_ID, db.name);
	}

	@AfterAll
	void tearDown() throws Exception {
		stopPlatform(plat);
		if (null != db) {
			db.close();
		}
		// 还原为未初始化的控制台，不把本类的调试系统留给其他测试类
		resetConsole();
	}

	@Test
	@Order(1)
	void installLocalPack() throws Exception {
		// Two refusals before the real install: a directory that does not exist, and an empty one
		// without the run jar.
		Path missing = RUN_PATH.resolve("missing");
		assertError(get("/debugger/product/installLocalPack.htm?systemId=" + SYSTEM_ID + "&path=" + missing), "目录[" + missing + "]不存在，请核实");
		Path empty = Files.createDirectories(RUN_PATH.resolve("empty"));
		assertError(get("/debugger/product/installLocalPack.htm?systemId=" + SYSTEM_ID + "&path=" + empty), "目录中没有框架运行文件[" + RUN_JAR + "]是否路径错误？");

		// A successful install reports versions 1.9.0 and 20250601, sets run status 1 and adds
		// both plugin jars under libs.
		JsonObject system = assertOk(get("/debugger/product/installLocalPack.htm?systemId=" + SYSTEM_ID + "&path=" + plat)).getAsJsonObject("system");
		assertEquals("1.9.0", system.get("mainVersion").getAsString());
		assertEquals("20250601", system.get("dateVersion").getAsString());
		assertEquals(1, system.get("runStatus").getAsInt());
		assertTrue(Files.exists(plat.resolve("libs/zalvario-debugger-plugins-script.jar")));
		assertTrue(Files.exists(plat.resolve("libs/zalvario-debugger-plugins.jar")));
		// 运行包里的资源配置已换成调试插件的版本
		try (ZipFile jar = new ZipFile(plat.resolve(RUN_JAR).toFile())) {
			// After install, the resource config inside the run jar must mention the
			// com.zalvario.plugins package.
			String xml = new String(jar.getInputStream(jar.getEntry("BOOT-INF/classes/spring/applicationContext-resource.xml")).readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(xml.contains("com.zalvario.plugins"), xml);
		}
	}

	@Test
	@Order(2)
	void startAndLogs() throws Exception {
		startPlatform(SYSTEM_ID);
		// The log must contain GUSEN-STARTED, and the config must carry this system id.
		assertTrue(assertOk(get("/debugger/system/getServerLog.htm?systemId=" + SYSTEM_ID)).get("logcontext").getAsString().contains("GUSEN-STARTED"));
		assertTrue(assertOk(get("/debugger/system/getConfigFile.htm?systemId=" + SYSTEM_ID)).get("context").getAsString().contains("golden.debug.systemId=" + SYSTEM_ID));
		// Reading data source 0000 back from the installed system yields the same database name
		// that was seeded.
		assertEquals(db.name, assertOk(get("/debugger/product/loadFromInstalled.htm?dataSourceId=0000")).getAsJsonObject("db").get("name").getAsString());
	}

	@Test
	@Order(3)
	void homeView() throws Exception {
		// Sent with http rather than get so the 302 itself is seen; its Location must end with the
		// system's port.
		HttpResponse<String> res = http.send(HttpRequest.newBuilder(URI.create(url("/debugger/home/view.htm"))).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(302, res.statusCode());
		assertTrue(res.headers().firstValue("Location").orElse("").endsWith(":" + systemPort()));
	}

	@Test
	@Order(4)
	void breakPointsAndScripts() throws Exception {
		assertOk(get("/develop/debug/putScriptBreakPoints.htm?ctrlType=4&ctrlId=PR-1&funName=calc&lines=2,4"));
		JsonObject bp = assertOk(get("/develop/debug/getScriptDebugCache.htm?ctrlType=4&ctrlId=PR-1&funName=calc")).getAsJsonObject("breakPoint");
		assertEquals("Pro|proc1|calc", bp.get("scriptId").getAsString());
		assertEquals("[2,4]", bp.getAsJsonArray("lineNumbers").toString());

		// Id forms: Cmp|pageId|pageAlias, Pro|procAlias|funId and Sel|compId. Page and component
		// text is the compScript field of their JSON XML.
		assertEquals("page script", script("Cmp|PG-1|page1"));
		assertEquals("fun script", script("Pro|proc1|calc"));
		assertEquals("sel script", script("Sel|CP-1"));

		// 001 的切面：平台 files/ 下的覆盖文件替换平台读出的页面、过程函数与组件
		Files.createDirectories(plat.resolve("files/pages"));
		Files.createDirectories(plat.resolve("files/proc"));
		Files.createDirectories(plat.resolve("files/select"));
		Files.writeString(plat.resolve("files/pages/PG-1.json"), "{\"compScript\":\"page override\"}");
		Files.writeString(plat.resolve("files/proc/PR-1@calc.script"), "fun override");
		Files.writeString(plat.resolve("files/select/CP-1.script"), "{\"compScript\":\"sel override\"}");
		// Without a restart, each read now returns the override text instead of the database text.
		assertEquals("page override", script("Cmp|PG-1|page1"));
		assertEquals("fun override", script("Pro|proc1|calc"));
		assertEquals("sel override", script("Sel|CP-1"));
	}

	@Test
	@Order(5)
	void commandReachesSubscriber() throws Exception {
		// Kept as a raw InputStream so events can be read line by line while the connection stays
		// open.
		InputStream in = http.send(HttpRequest.newBuilder(URI.create(url("/api/websocket/subscribe.htm"))).build(),
				HttpResponse.BodyHandlers.ofInputStream()).body();
		// Daemon thread, so a read that never ends cannot keep the JVM alive.
		Thread reader = new Thread(() -> readEvents(in));
		reader.setDaemon(true);
		reader.start();
		// Subscribing yields a type 9000 event before any command is sent; it is consumed here so
		// the next event is the pushed command.
		assertEquals(9000, nextEvent().get("type").getAsInt());

		// 控制台 -> 平台 runDebugCommand -> 转发 /gdpaas/debugger/command.htm -> 推送回控制台的订阅者
		assertEquals(1, assertOk(get("/develop/debug/command.htm?systemId=" + SYSTEM_ID + "&command=next")).get("count").getAsInt());
		JsonObject pushed = nextEvent();
		assertEquals(1100, pushed.get("type").getAsInt());
		assertEquals("next", pushed.getAsJsonObject("data").get("command").getAsString());

		// 同意离线即断开订阅，不把订阅者留给其他测试类
		assertOk(get("/api/websocket/offlineReply.htm?guid=done&status=1"));
		// Waits up to ten seconds for the reader to finish after the subscription closes.
		reader.join(10000);
	}

	@Test
	@Order(6)
	void stopAndChangePort() throws Exception {
		assertOk(get("/debugger/system/stop.htm?systemId=" + SYSTEM_ID));
		assertFalse(Files.exists(plat.resolve("tomcat.pid")));

		// The port is changed while the platform is stopped, and the config file then shows the
		// new server.port.
		int port = ServerTools.getFreePort();
		assertOk(get("/debugger/product/changeSystemPort.htm?systemId=" + SYSTEM_ID + "&port=" + port));
		assertTrue(assertOk(get("/debugger/system/getConfigFile.htm?systemId=" + SYSTEM_ID)).get("context").getAsString().contains("server.port=" + port));
		// 重新登录时从文件重读项目：新端口已保存
		login();
		// systemPort reads the reloaded project, so this proves the port was saved to file.
		assertEquals(port, systemPort());
	}

	@Test
	@Order(7)
	void unInstall() throws Exception {
		// Uninstall deletes the whole platform directory; a second call is refused because nothing
		// is installed.
		assertOk(get("/debugger/product/unInstall.htm?systemId=" + SYSTEM_ID));
		assertFalse(Files.exists(plat));
		assertError(get("/debugger/product/unInstall.htm?systemId=" + SYSTEM_ID), "当前服务还未安装，无需操作");
	}

	/**
	 * URL-encodes the id because it contains | characters.
	 */
	private String script(String scriptId) throws Exception {
		return assertOk(get("/develop/debug/getScript.htm?scriptId=" + URLEncoder.encode(scriptId, StandardCharsets.UTF_8))).get("script").getAsString();
	}

	private int systemPort() throws Exception {
		JsonArray dss = assertOk(get("/debugger/product/loadProductInfo.htm")).getAsJsonObject("bean").getAsJsonArray("datasources");
		// First system of the first data source; with one seeded system that is SYS-P.
		return dss.get(0).getAsJsonObject().getAsJsonArray("systems").get(0).getAsJsonObject().get("port").getAsInt();
	}

	/**
	 * Handles server-sent lines: for each data: line it drops the 5-character prefix, parses the
	 * JSON and queues its data member. Other lines are skipped, and any exception, such as the
	 * stream closing, ends the loop.
	 */
	private void readEvents(InputStream in) {
		try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			String line;
			while ((line = r.readLine()) != null) {
				if (line.startsWith("data:")) {
					events.add(JsonParser.parseString(line.substring(5)).getAsJsonObject().getAsJsonObject("data"));
				}
			}
		} catch (Exception e) {
			// 连接关闭
		}
	}

	/** 下一条推送的 WsData（type、data） */
	private JsonObject nextEvent() throws InterruptedException {
		// Blocks up to 10 seconds; a null result fails the test with 未收到推送.
		JsonObject event = events.poll(10, TimeUnit.SECONDS);
		assertNotNull(event, "未收到推送");
		return event;
	}
}
