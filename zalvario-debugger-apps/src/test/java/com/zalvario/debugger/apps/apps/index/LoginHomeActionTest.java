/*
 * Checks first-run initialisation, password login and its session cookie, rejection of console
 * paths without that cookie, and the home info endpoints. With the default per-method lifecycle
 * each test gets a fresh client without cookies.
 */
package com.zalvario.debugger.apps.apps.index;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.zalvario.debugger.apps.ConsoleTestBase;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * 登录（/debugger/login）、登录拦截与首页（/debugger/home）
 */
class LoginHomeActionTest extends ConsoleTestBase {

	@Test
	void initAndLogin() throws Exception {
		// 删除配置文件即回到未初始化状态
		Files.deleteIfExists(RUN_PATH.resolve("libs/config.db"));
		// Deleting config.db by hand instead of calling resetConsole makes this test independent
		// of any state left by other classes.
		assertFalse(assertOk(get("/debugger/login/getIsInit.htm")).get("isInit").getAsBoolean());

		assertError(get("/debugger/login/init.htm?pass="), "请填写访问密码");
		assertOk(get("/debugger/login/init.htm?pass=" + PASS));
		assertTrue(Files.exists(RUN_PATH.resolve("libs/config.db")));
		// A second init must be refused even with a different password, so the first password
		// cannot be overwritten this way.
		assertError(get("/debugger/login/init.htm?pass=other"), "当前系统已初始化，不可再次初始化");

		JsonObject data = assertOk(get("/debugger/login/getIsInit.htm"));
		assertTrue(data.get("isInit").getAsBoolean());
		assertFalse(data.get("isLogin").getAsBoolean());

		assertError(get("/debugger/login/doLogin.htm?pass=wrong"), "保护密码错误");
		assertError(get("/debugger/login/doLogin.htm"), "请填写访问密码");
		assertOk(get("/debugger/login/doLogin.htm?pass=" + PASS));
		// The session is carried by a cookie named Debugger that the console sets on login.
		assertTrue(cookies.getCookieStore().getCookies().stream().anyMatch(c -> c.getName().equals("Debugger")));
		assertTrue(assertOk(get("/debugger/login/getIsInit.htm")).get("isLogin").getAsBoolean());
	}

	@Test
	void consolePathNeedsCookie() throws Exception {
		// No login() call here, so this instance has an empty cookie store. Both paths must answer
		// with the not-logged-in error.
		assertError(get("/debugger/home/getSystemInfo.htm"), "未登录或登录已失效");
		assertError(get("/debugger/logs/list.htm"), "未登录或登录已失效");
	}

	@Test
	void home() throws Exception {
		login();
		JsonObject data = assertOk(get("/debugger/home/getSystemInfo.htm"));
		// The expected version strings are fixed values the console reports; they must change
		// together with the console's own version.
		assertEquals("1.0.0", data.get("mainVersion").getAsString());
		assertEquals("20241217", data.get("dateVersion").getAsString());
		// 授权校验保持原样：无效授权码被拒绝
		assertError(get("/debugger/home/saveAuthCode.htm?code=invalid"), "授权码无效或已过期");
		// 未指定调试服务
		assertError(get("/debugger/home/view.htm"), "没有可用调试服务");
	}
}
