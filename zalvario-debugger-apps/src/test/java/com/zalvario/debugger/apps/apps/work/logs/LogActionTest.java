/*
 * Writes event log entries straight through the console's own service bean and reads them back
 * through the list endpoint. It checks newest-first order, the running and finished states, and
 * the failed state.
 */
package com.zalvario.debugger.apps.apps.work.logs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zalvario.debugger.apps.ConsoleTestBase;
import com.zalvario.debugger.apps.apps.work.logs.comps.LoglistService;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 事件日志列表（/debugger/logs/list.htm）
 */
class LogActionTest extends ConsoleTestBase {

	/**
	 * Injected from the same running context that serves the endpoint, so entries written here are
	 * the ones the endpoint lists.
	 */
	@Autowired
	private LoglistService loglistService;

	@Test
	void list() throws Exception {
		login();
		// An unknown guid gives a JSON null list, not an empty array.
		assertTrue(assertOk(get("/debugger/logs/list.htm?guid=none")).get("list").isJsonNull());

		// Adding a second entry under the same guid ends the first one, so it reads back with
		// status 2.
		loglistService.addEventLog("g1", "开始");
		loglistService.addEventLog("g1", "下一步");
		JsonArray list = assertOk(get("/debugger/logs/list.htm?guid=g1")).getAsJsonArray("list");
		assertEquals(2, list.size());
		// 最新的条目在前；进行中的条目返回已耗时，之前的条目已结束
		JsonObject running = list.get(0).getAsJsonObject();
		assertEquals("下一步", running.get("logText").getAsString());
		assertEquals(1, running.get("status").getAsInt());
		// A running entry's errMsg holds something other than the plain "in progress" placeholder;
		// the comment above says it is the elapsed time.
		assertNotEquals("正在进行", running.get("errMsg").getAsString());
		JsonObject done = list.get(1).getAsJsonObject();
		assertEquals(2, done.get("status").getAsInt());
		assertTrue(done.get("createTime").isJsonNull());

		// Marks the newest entry as failed: status 0, with the given text as errMsg.
		loglistService.errorEventLog("g1", "失败了");
		JsonObject failed = assertOk(get("/debugger/logs/list.htm?guid=g1")).getAsJsonArray("list").get(0).getAsJsonObject();
		assertEquals(0, failed.get("status").getAsInt());
		assertEquals("失败了", failed.get("errMsg").getAsString());
	}
}
