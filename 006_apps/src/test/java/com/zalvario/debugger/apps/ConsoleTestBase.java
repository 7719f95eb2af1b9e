package com.zalvario.debugger.apps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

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

	static {
		try {
			RUN_PATH = Files.createTempDirectory("debugger-run");
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		System.setProperty(HttpUtils.RUN_PATH_PROPERTY, RUN_PATH.toString());
		Runtime.getRuntime().addShutdownHook(new Thread(() -> FileSystemUtils.deleteRecursively(RUN_PATH.toFile())));
	}

	@LocalServerPort
	protected int port;

	protected final CookieManager cookies = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
	/** 保存Cookie的客户端 */
	protected final HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).cookieHandler(cookies).build();

	protected String url(String path) {
		return "http://127.0.0.1:" + port + path;
	}

	protected JsonObject get(String path) throws Exception {
		return send(HttpRequest.newBuilder(URI.create(url(path))).build());
	}

	protected JsonObject postJson(String path, String json) throws Exception {
		return send(HttpRequest.newBuilder(URI.create(url(path))).header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(json)).build());
	}

	protected JsonObject send(HttpRequest request) throws Exception {
		HttpResponse<String> res = http.send(request, HttpResponse.BodyHandlers.ofString());
		return JsonParser.parseString(res.body()).getAsJsonObject();
	}

	/** 未初始化时先设置访问密码，再登录 */
	protected void login() throws Exception {
		if (!get("/debugger/login/getIsInit.htm").getAsJsonObject("data").get("isInit").getAsBoolean()) {
			get("/debugger/login/init.htm?pass=" + PASS);
		}
		assertOk(get("/debugger/login/doLogin.htm?pass=" + PASS));
	}

	protected static JsonObject assertOk(JsonObject result) {
		assertEquals(0, result.get("code").getAsInt(), result.toString());
		return result.has("data") && result.get("data").isJsonObject() ? result.getAsJsonObject("data") : null;
	}

	protected static void assertError(JsonObject result, String message) {
		assertNotEquals(0, result.get("code").getAsInt(), result.toString());
		assertEquals(message, result.get("message").getAsString());
	}
}
