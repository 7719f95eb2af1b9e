/*
 * Installs a platform from a servo-client stub into the console's apps directory. The base and
 * servo databases are on MariaDB, and the stub serves a directory laid out by the platform script.
 * The per-class setup resets the console and logs in. It lays out the remote directory, starts the
 * stub, registers it in SV_CLIENT, and creates the product. The ordered tests then go through
 * refusals, a failed download, a full install with start and stop, and a reinstall through a proxy
 * that uses chunked replies. Teardown stops whatever is running and drops both databases.
 */
package com.zalvario.debugger.apps.apps.work.product;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.zalvario.debugger.apps.ConsoleTestBase;
import com.zalvario.debugger.apps.PlatformDb;
import com.zalvario.stubs.servo.ServoClient;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.util.FileSystemUtils;

/**
 * 从伺服客户端安装平台（installRunPack.htm）：伺服客户端替身提供 stubs/platform-layout.sh 布置的目录，
 * 基础库与运维库都在 MariaDB（表名区分大小写）；
 * 安装到控制台的 apps/&lt;系统编码&gt; 后启动、停止
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServoInstallTest extends ConsoleTestBase {

	private static final String SYSTEM_ID = "SYS-S";
	/**
	 * The same key is given to the stub and stored as TRAN_MAC in SV_CLIENT, so the console and
	 * the stub can talk to each other.
	 */
	private static final String KEY = "servo-key";

	private PlatformDb db;
	private PlatformDb servoDb;
	private ServoClient servo;
	/**
	 * Only set by chunkedDownload, which is why tearDown checks it for null.
	 */
	private HttpServer proxy;
	private Path remote;
	private Path installed;

	@BeforeAll
	void setUp() throws Exception {
		// 从未初始化的控制台开始：不沿用其他测试类设置的运维库
		resetConsole();
		login();
		remote = RUN_PATH.resolve("servo-remote");
		db = new PlatformDb(false, "gd_basic").loadSchema()
				.insert("GD_SYSTEM", "SYSTEM_ID,SYSTEM_NAME,IS_BASIC_SYSTEM,IS_MANAGER,DATA_SOURCE_ID,SHOW_ORDER", SYSTEM_ID, "平台", 1, 1, "0000", 1)
				.insert("GD_SYSTEM_MONITOR", "SYSTEM_ID,IP,PORT,PATH,GS_MAIN_VERSION,GS_DATE_VERSION", SYSTEM_ID, "127.0.0.1", 8080, remote.toString(), "1.9.0", "20250601");
		layoutPlatform(PLATFORM_1X_JAR, remote, SYSTEM_ID, db.name);
		// 运行输出目录不复制
		Files.createDirectories(remote.resolve("logs"));
		Files.writeString(remote.resolve("logs/old.log"), "old");
		servo = new ServoClient(0, KEY);
		// The servo database's SV_CLIENT row points at the port the stub reports. chunkedDownload
		// later rewrites it to the proxy's port.
		servoDb = new PlatformDb(false, "gd_servo").loadSchema().insert("SV_CLIENT", "IP,PORT,TRAN_MAC", "127.0.0.1", servo.getPort(), KEY);
		assertOk(get("/debugger/product/createProduct.htm?envName=dev&" + db.form()));
		installed = RUN_PATH.resolve("apps/" + SYSTEM_ID);
	}

	@AfterAll
	void tearDown() throws Exception {
		// Stops the platform first, in case a test failed while it was running. The null checks
		// cover a setUp that failed partway.
		stopPlatform(installed);
		if (null != servo) {
			servo.stop();
		}
		if (null != proxy) {
			proxy.stop(0);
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
		// Before a servo database is saved, install is refused with the message pointing to basic
		// settings.
		assertError(get(install + 8080), "您没有设置[运维管理平台]的数据库链接，请先到[基础设置]选项卡设置后再操作，或者选择其他方式安装调试服务");
		assertOk(get("/debugger/product/saveServoDbInfo.htm?" + servoDb.form()));
		// Port 8081 has no monitor row, so no run record is found.
		assertError(get(install + 8081), "运行记录不存在");
	}

	@Test
	@Order(2)
	void downloadFails() throws Exception {
		// 清单里有、下载时已不在的文件：伺服客户端应答 404，安装失败，系统不记为已安装
		Path gone = Files.createSymbolicLink(remote.resolve("gone.txt"), remote.resolve("missing.txt"));
		try {
			assertError(get("/debugger/product/installRunPack.htm?systemId=" + SYSTEM_ID + "&ip=127.0.0.1&port=8080"), "安装文件下载失败：请求错误:服务器返回[404]");
		} finally {
			Files.delete(gone);
		}
		JsonObject system = assertOk(get("/debugger/product/loadProductInfo.htm")).getAsJsonObject("bean").getAsJsonArray("datasources").get(0)
				.getAsJsonObject().getAsJsonArray("systems").get(0).getAsJsonObject();
		// The failed install leaves no trace: runStatus stays 0, installPath stays null, and no
		// directory is created.
		assertEquals(0, system.get("runStatus").getAsInt());
		assertTrue(system.get("installPath").isJsonNull());
		assertFalse(Files.exists(installed));
	}

	@Test
	@Order(3)
	void installStartStop() throws Exception {
		JsonObject system = assertOk(get("/debugger/product/installRunPack.htm?systemId=" + SYSTEM_ID + "&ip=127.0.0.1&port=8080")).getAsJsonObject("system");
		assertEquals(installed.toString(), system.get("installPath").getAsString());
		assertEquals("1.9.0", system.get("mainVersion").getAsString());
		assertTrue(Files.exists(installed.resolve("gusenbasic-" + SYSTEM_ID + ".jar")));
		assertTrue(Files.isDirectory(installed.resolve("webresources")));
		assertTrue(Files.exists(installed.resolve("libs/zalvario-debugger-plugins.jar")));
		// The written config must carry this system id for the debug setting.
		assertTrue(Files.readString(installed.resolve("libs/application-conf.properties")).contains("golden.debug.systemId=" + SYSTEM_ID));
		assertFalse(Files.exists(installed.resolve("logs")));

		startPlatform(SYSTEM_ID);
		assertOk(get("/debugger/system/stop.htm?systemId=" + SYSTEM_ID));
		// After stop, the pid file is gone; this is the same file stopPlatform checks for.
		assertFalse(Files.exists(installed.resolve("tomcat.pid")));
	}

	@Test
	@Order(4)
	void chunkedDownload() throws Exception {
		// 伺服客户端以分块传输应答（不报长度）时，文件照样完整下载
		proxy = chunkedProxy(servo.getPort());
		// Repoints the client row at the proxy so the console downloads through it. Exactly one
		// row must change.
		try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/" + servoDb.name, "gdtest", "gdtest");
				PreparedStatement ps = c.prepareStatement("UPDATE SV_CLIENT SET PORT = ? WHERE IP = ?")) {
			ps.setInt(1, proxy.getAddress().getPort());
			ps.setString(2, "127.0.0.1");
			assertEquals(1, ps.executeUpdate());
		}
		// Removing the earlier install makes this a fresh copy that goes entirely through the
		// proxy.
		FileSystemUtils.deleteRecursively(installed);
		assertOk(get("/debugger/product/installRunPack.htm?systemId=" + SYSTEM_ID + "&ip=127.0.0.1&port=8080"));
		assertEquals(Files.readString(remote.resolve("service.sh")), Files.readString(installed.resolve("service.sh")));
		assertTrue(Files.readString(installed.resolve("libs/application-conf.properties")).contains("spring.datasource.url"));
	}

	/** 转发到伺服客户端替身的代理，应答一律分块传输 */
	private static HttpServer chunkedProxy(int target) throws IOException {
		HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			try {
				// Forwards the method, the path with query, the token-id header and the body to
				// the stub unchanged.
				HttpRequest req = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + target + ex.getRequestURI()))
						.header("token-id", ex.getRequestHeaders().getFirst("token-id"))
						.method(ex.getRequestMethod(), HttpRequest.BodyPublishers.ofByteArray(ex.getRequestBody().readAllBytes())).build();
				HttpResponse<byte[]> res = client.send(req, HttpResponse.BodyHandlers.ofByteArray());
				// 长度 0：分块传输
				ex.sendResponseHeaders(res.statusCode(), 0);
				ex.getResponseBody().write(res.body());
			} catch (InterruptedException e) {
				// HttpHandler.handle may only throw IOException, so an interruption is wrapped.
				throw new IOException(e);
			} finally {
				// Closing in finally ends the exchange even when forwarding fails, so the console
				// is not left waiting for a response.
				ex.close();
			}
		});
		server.start();
		return server;
	}
}
