/*
 * Abstract base for console integration tests. It starts the console on a random port with its run
 * directory in a fresh temp folder. It gives each test instance an HTTP/1.1 client that keeps
 * cookies and parses every reply as a JSON object. It also provides steps for login, platform
 * layout, start, stop and console reset, plus assertions on the code/data/message result format.
 */
package com.zalvario.debugger.apps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorrilio.framework.boot.webs.utils.HttpUtils;
import com.zalvario.debugger.apps.application.DebuggerApplication;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.util.FileSystemUtils;

/**
 * 启动控制台（随机端口），运行目录为临时目录；所有测试类共用同一个控制台
 */
@SpringBootTest(classes = DebuggerApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class ConsoleTestBase {

	protected static final String PASS = "test-pass";
	protected static final Path RUN_PATH;
	/** 平台 1.x 替身的运行包（需先构建 stubs/platform-1x） */
	protected static final Path PLATFORM_1X_JAR = Paths.get("../stubs/platform-1x/target/gusen-platform-1x.jar");

	static {
		try {
			// Runs once per JVM, before the first test instance is created. RUN_PATH and the
			// run-path system property are therefore set before any console code reads them.
			RUN_PATH = Files.createTempDirectory("debugger-run");
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		System.setProperty(HttpUtils.RUN_PATH_PROPERTY, RUN_PATH.toString());
		// Deletes the temp run directory recursively when the JVM exits, including installed
		// platforms and config.db.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> FileSystemUtils.deleteRecursively(RUN_PATH.toFile())));
	}

	@LocalServerPort
	protected int port;

	/** 单个请求的最长等待，测试不致挂起 */
	private static final Duration TIMEOUT = Duration.ofSeconds(60);

	protected final CookieManager cookies = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
	/** 保存Cookie的客户端 */
	protected final HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).cookieHandler(cookies).build();

	/**
	 * The port field is only filled once Spring has started the server on its random port, so this
	 * must not be called from static code.
	 */
	protected String url(String path) {
		return "http://127.0.0.1:" + port + path;
	}

	protected JsonObject get(String path) throws Exception {
		return send(HttpRequest.newBuilder(URI.create(url(path))).timeout(TIMEOUT).build());
	}

	protected JsonObject postJson(String path, String json) throws Exception {
		return send(HttpRequest.newBuilder(URI.create(url(path))).timeout(TIMEOUT).header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(json)).build());
	}

	/**
	 * The HTTP status is ignored and the body must be a JSON object; any other body makes
	 * JsonParser or getAsJsonObject throw.
	 */
	protected JsonObject send(HttpRequest request) throws Exception {
		HttpResponse<String> res = http.send(request, HttpResponse.BodyHandlers.ofString());
		return JsonParser.parseString(res.body()).getAsJsonObject();
	}

	/** 未初始化时先设置访问密码，再登录 */
	protected void login() throws Exception {
		// Sets the password only on an uninitialised console, then always logs in. This works both
		// on a first run and after resetConsole.
		if (!get("/debugger/login/getIsInit.htm").getAsJsonObject("data").get("isInit").getAsBoolean()) {
			get("/debugger/login/init.htm?pass=" + PASS);
		}
		assertOk(get("/debugger/login/doLogin.htm?pass=" + PASS));
	}

	/** 用 stubs/platform-layout.sh 以平台替身运行包 jar 在 dest 布置安装目录，数据源为 MariaDB 上的库 dbName */
	protected static void layoutPlatform(Path jar, Path dest, String systemId, String dbName) throws Exception {
		// Fails early with a readable message if the stub jar has not been built. The database URL
		// is handed to the script through the GD_DB_URL environment variable.
		assertTrue(Files.exists(jar), "请先构建平台替身：" + jar);
		ProcessBuilder pb = new ProcessBuilder("bash", "../stubs/platform-layout.sh", jar.toString(), dest.toString(), systemId).inheritIO();
		pb.environment().put("GD_DB_URL", "jdbc:mysql://127.0.0.1:3306/" + dbName);
		assertEquals(0, pb.start().waitFor());
	}

	/** start.htm 启动平台，按事件日志等待启动结束，断言启动成功 */
	protected void startPlatform(String systemId) throws Exception {
		// Polls the newest log entry, index 0, once a second for at most 90 rounds, and stops as
		// soon as its status is not 1. If it is still 1 after the last round, the final assertion
		// fails with that entry in the message.
		String guid = assertOk(get("/debugger/system/start.htm?systemId=" + systemId)).get("guid").getAsString();
		JsonObject last = null;
		for (int i = 0; i < 90; i++) {
			last = assertOk(get("/debugger/logs/list.htm?guid=" + guid)).getAsJsonArray("list").get(0).getAsJsonObject();
			if (last.get("status").getAsInt() != 1) {
				break;
			}
			Thread.sleep(1000);
		}
		assertEquals(100, last.get("status").getAsInt(), last.toString());
	}

	/** 停掉安装目录 dir 下仍在运行的平台（测试中途失败时） */
	protected static void stopPlatform(Path dir) throws Exception {
		// Only acts when a tomcat.pid file exists, so calling it with null or with a stopped
		// install is harmless.
		if (null != dir && Files.exists(dir.resolve("tomcat.pid"))) {
			new ProcessBuilder("sh", dir.resolve("service.sh").toString(), "stop").inheritIO().start().waitFor();
		}
	}

	/** 还原为未初始化的控制台：下次 login() 重新设置密码，得到空项目 */
	protected static void resetConsole() throws IOException {
		// Removing config.db is all it takes for the next login() to initialise again. Whatever
		// product the config held is gone with it.
		Files.deleteIfExists(RUN_PATH.resolve("libs/config.db"));
	}

	protected static JsonObject assertOk(JsonObject result) {
		assertEquals(0, result.get("code").getAsInt(), result.toString());
		// Returns data only when it is a JSON object, otherwise null. Replies whose data is a
		// plain string must be read from the raw result instead.
		return result.has("data") && result.get("data").isJsonObject() ? result.getAsJsonObject("data") : null;
	}

	protected static void assertError(JsonObject result, String message) {
		assertNotEquals(0, result.get("code").getAsInt(), result.toString());
		assertEquals(message, result.get("message").getAsString());
	}
}
