package com.zalvario.stubs.servo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 伺服客户端的替身（stand-in）：平台节点上的伺服客户端是另一个程序，这里只提供控制台
 * ServoInstallComps 调用的两个接口，读写本机一个真实目录。
 * <ul>
 * <li>GET /servo/client/file/getSubFileList.htm?path= 列出目录：{code, data:{files:[{name, type}]}}，type 2 为目录</li>
 * <li>POST /servo/client/file/download.htm（parentDir, fileName）下载文件，目录打成 zip 下发</li>
 * </ul>
 * 两个接口都校验请求头 token-id，须为通信秘钥的小写 MD5。
 * 启动：java -jar servo-client-stub.jar &lt;端口&gt; &lt;通信秘钥&gt;
 */
public class ServoClient {

	private final HttpServer server;
	private final String token;

	public ServoClient(int port, String tranMac) throws Exception {
		this.token = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(tranMac.getBytes(StandardCharsets.UTF_8))));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/servo/client/file/getSubFileList.htm", this::list);
		server.createContext("/servo/client/file/download.htm", this::download);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		ServoClient client = new ServoClient(Integer.parseInt(args[0]), args[1]);
		System.out.println("servo client stand-in listening on 127.0.0.1:" + client.getPort());
	}

	private boolean checkToken(HttpExchange ex) throws IOException {
		if (token.equals(ex.getRequestHeaders().getFirst("token-id"))) {
			return true;
		}
		send(ex, 200, "{\"code\":1,\"message\":\"token-id 无效\"}".getBytes(StandardCharsets.UTF_8));
		return false;
	}

	private void list(HttpExchange ex) throws IOException {
		if (!checkToken(ex)) {
			return;
		}
		File dir = new File(params(ex.getRequestURI().getRawQuery()).getOrDefault("path", ""));
		File[] fs = dir.listFiles();
		if (null == fs) {
			send(ex, 200, "{\"code\":1,\"message\":\"目录不存在\"}".getBytes(StandardCharsets.UTF_8));
			return;
		}
		StringBuilder sb = new StringBuilder("{\"code\":0,\"data\":{\"files\":[");
		for (int i = 0; i < fs.length; i++) {
			sb.append(i > 0 ? "," : "").append("{\"name\":\"").append(fs[i].getName().replace("\\", "\\\\").replace("\"", "\\\""))
					.append("\",\"type\":").append(fs[i].isDirectory() ? 2 : 1).append('}');
		}
		send(ex, 200, sb.append("]}}").toString().getBytes(StandardCharsets.UTF_8));
	}

	private void download(HttpExchange ex) throws IOException {
		if (!checkToken(ex)) {
			return;
		}
		Map<String, String> p = params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		File parent = new File(p.getOrDefault("parentDir", ""));
		File file = new File(parent, p.getOrDefault("fileName", ""));
		if (!file.getCanonicalPath().startsWith(parent.getCanonicalPath() + File.separator) || !file.exists()) {
			send(ex, 404, new byte[0]);
			return;
		}
		send(ex, 200, file.isDirectory() ? zip(file.toPath()) : Files.readAllBytes(file.toPath()));
	}

	private static byte[] zip(Path dir) throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		try (ZipOutputStream zout = new ZipOutputStream(bout); Stream<Path> paths = Files.walk(dir)) {
			// 子目录也作为条目（名称以 / 结尾），空目录随之下发
			for (Path f : (Iterable<Path>) paths.filter(p -> !p.equals(dir))::iterator) {
				boolean isDir = Files.isDirectory(f);
				zout.putNextEntry(new ZipEntry(dir.relativize(f).toString().replace('\\', '/') + (isDir ? "/" : "")));
				if (!isDir) {
					zout.write(Files.readAllBytes(f));
				}
				zout.closeEntry();
			}
		}
		return bout.toByteArray();
	}

	private static Map<String, String> params(String query) {
		Map<String, String> map = new HashMap<>();
		if (null == query || query.isEmpty()) {
			return map;
		}
		for (String kv : query.split("&")) {
			int i = kv.indexOf('=');
			String k = i < 0 ? kv : kv.substring(0, i);
			map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
		}
		return map;
	}

	private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
