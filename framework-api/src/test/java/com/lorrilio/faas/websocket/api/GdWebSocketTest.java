/*
 * Checks the push client against a local HTTP server that records the request body and always
 * answers code 0 with data "1". When the client is initialized without a key, the test expects a
 * result of 1 and a request body with no sign field.
 */
package com.lorrilio.faas.websocket.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.lorrilio.faas.websocket.api.bean.WsData;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

/**
 * 推送通道客户端：对端为本机的小HTTP服务，记下收到的请求体，应答推送计数1
 */
class GdWebSocketTest {

	@Test
	void sendToUserWithoutKey() throws Exception {
		AtomicReference<String> body = new AtomicReference<>();
		// Port 0 lets the OS pick a free port, which is read back later through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/api/websocket/sendToUser.htm", ex -> {
			body.set(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			byte[] res = "{\"code\":0,\"data\":\"1\"}".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, res.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(res);
			}
		});
		server.start();
		try {
			// 不带通信密钥初始化：推送不签名
			GdWebSocket.getInstance().init("http://127.0.0.1:" + server.getAddress().getPort(), "app1");
			assertEquals(1, GdWebSocket.getInstance().sendToUser("u1", new WsData(7, "x")));
			// The body itself is passed as the failure message, so a failing run shows what was
			// sent.
			assertFalse(body.get().contains("\"sign\""), body.get());
		} finally {
			// Passing 0 stops the server at once without waiting for open exchanges; finally makes
			// sure this runs even when an assertion fails.
			server.stop(0);
		}
	}
}
