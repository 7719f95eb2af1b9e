/*
 * Exercises the push channel, which is served as server-sent events and needs no login. The first
 * test runs before any subscriber exists and checks zero counts. The second opens a subscription,
 * reads it on a daemon thread into a blocking queue, and checks pushes by HTTP and by the client
 * API. It then checks the offline ask/reply handshake that ends the subscription. Test order is
 * fixed because the second test depends on the first leaving no subscriber.
 */
package com.zalvario.debugger.apps.apps.websocket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorrilio.faas.websocket.api.GdWebSocket;
import com.lorrilio.faas.websocket.api.bean.WsData;
import com.zalvario.debugger.apps.ConsoleTestBase;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * 推送通道（/api/websocket，SSE），无需登录
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WebSocketServerActionTest extends ConsoleTestBase {

	/** SSE客户端收到的消息（data行的JSON） */
	private final BlockingQueue<JsonObject> events = new LinkedBlockingQueue<>();

	@Test
	@Order(1)
	void withoutSubscriber() throws Exception {
		assertEquals(0, assertOk(get("/api/websocket/getOnlineUserCount.htm")).get("count").getAsInt());
		assertError(postJson("/api/websocket/sendToUserToken.htm", "{}"), "数据为空");
		// This reply's data is the recipient count as a string, so assertOk, which returns null
		// for non-object data, is not used.
		assertEquals("0", postJson("/api/websocket/sendToUserToken.htm", "{\"data\":\"x\"}").get("data").getAsString());
	}

	@Test
	@Order(2)
	void pushToSubscriber() throws Exception {
		// The body is taken as an InputStream so the response can be read while it is still open.
		InputStream in = http.send(HttpRequest.newBuilder(URI.create(url("/api/websocket/subscribe.htm"))).build(),
				HttpResponse.BodyHandlers.ofInputStream()).body();
		Thread reader = new Thread(() -> readEvents(in));
		// Daemon, so a stream that never closes cannot keep the JVM alive.
		reader.setDaemon(true);
		reader.start();
		// Type 9000 is the first event a new subscriber gets, and its data must read "hello".
		assertEquals("hello", await(9000).get("data").getAsString());

		assertEquals(1, assertOk(get("/api/websocket/getOnlineUserCount.htm")).get("count").getAsInt());
		// A second type-9000 event is drained here, so the next await sees the message pushed
		// below.
		await(9000);

		JsonObject res = postJson("/api/websocket/sendToUserToken.htm", "{\"data\":{\"type\":7,\"data\":\"by-http\"}}");
		assertEquals("1", res.get("data").getAsString());
		// The type sent in the payload, 7, is the type the subscriber receives.
		assertEquals("by-http", await(7).get("data").getAsString());

		// framework-api 的客户端经控制台推送到订阅者
		GdWebSocket.getInstance().init(url(""), "debugger-test");
		// Returns 1 because exactly one subscriber is online.
		assertEquals(1, GdWebSocket.getInstance().sendToUserToken("u1", "t1", new WsData(8, "by-api")));
		assertEquals("by-api", await(8).get("data").getAsString());

		// 离线询问：通知订阅者，订阅者应答后可查到应答；同意离线(status=1)时断开订阅
		JsonObject notify = assertOk(get("/api/websocket/offlineNotify.htm?remark=r1"));
		assertEquals(1, notify.get("count").getAsInt());
		String guid = notify.get("guid").getAsString();
		// The subscriber receives a type-1020 event whose data carries the same guid the notify
		// call returned.
		assertEquals(guid, await(1020).getAsJsonObject("data").get("guid").getAsString());
		assertOk(get("/api/websocket/offlineReply.htm?guid=" + guid + "&status=1&remark=ok"));
		JsonObject bean = assertOk(get("/api/websocket/getOnlineUserAsk.htm?guid=" + guid)).getAsJsonObject("bean");
		assertEquals("1", bean.get("status").getAsString());
		assertEquals("ok", bean.get("remark").getAsString());
		// Replying with status 1 makes the console close the subscription. The join waits up to 10
		// seconds for the reader to see the end of the stream, after which the online count must
		// be 0.
		reader.join(10000);
		assertEquals(0, assertOk(get("/api/websocket/getOnlineUserCount.htm")).get("count").getAsInt());
	}

	private void readEvents(InputStream in) {
		try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			String line;
			while ((line = r.readLine()) != null) {
				// Only data lines are parsed; substring(5) drops the "data:" prefix, and any
				// leading space is whitespace that JsonParser accepts.
				if (line.startsWith("data:")) {
					events.add(JsonParser.parseString(line.substring(5)).getAsJsonObject());
				}
			}
		} catch (Exception e) {
			// 连接关闭
		}
	}

	/** 等待下一条消息，返回其中的WsData（type、data） */
	private JsonObject await(int type) throws InterruptedException {
		// Waits up to 10 seconds; a null poll fails the test instead of hanging.
		JsonObject event = events.poll(10, TimeUnit.SECONDS);
		assertNotNull(event, "未收到消息");
		JsonObject data = event.getAsJsonObject("data");
		assertEquals(type, data.get("type").getAsInt(), event.toString());
		return data;
	}
}
