/*
 * Sends form-encoded POST requests and query-string GET requests over HttpURLConnection and
 * returns the whole response body as bytes. Both public methods encode parameters with buildParams
 * and delegate to request. request applies timeouts and headers and writes a body only when one is
 * given. It maps status codes of 400 and above, and I/O failures, either to BaseException or to
 * null depending on throwError, and disconnects in its finally block.
 */
package com.lorrilio.framework.boot.utils.utils.http.v3;

import com.lorrilio.framework.boot.utils.exception.BaseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * HTTP 请求（HttpURLConnection），参数按 UTF-8 编码
 *
 */
public class HttpPost {
    // 默认连接超时（毫秒）
    private static final int CONNECT_TIMEOUT = 5000;
    // 默认读取超时（毫秒）
    private static final int READ_TIMEOUT = 60000;

    /**
     * 以表单（application/x-www-form-urlencoded）方式 POST，返回应答正文；
     * 值为 null 的参数按空串发送。连接失败或服务器返回 400 以上时抛出 BaseException
     */
    public static byte[] doPost(String url, Map<String, String> params) {
        // A null or empty params map still sends an empty body, because buildParams returns ""
        // rather than null; the body-writing path with its Content-Type is therefore always taken.
        return request("POST", url, buildParams(params), null, null, null, true);
    }

    /**
     * GET 请求，参数拼到 URL 后，返回应答正文
     *
     * @param connectTimeout 连接超时（毫秒），null 时为 5 秒
     * @param readTimeout 读取超时（毫秒），null 时为 60 秒
     * @param headers 请求头，可为 null
     * @param throwError true 时连接失败或服务器返回 400 以上抛出 BaseException，false 时返回 null
     */
    public static byte[] doGet(String url, Map<String, String> params, Integer connectTimeout, Integer readTimeout,
            Map<String, String> headers, boolean throwError) {
        String query = buildParams(params);
        if (!query.isEmpty()) {
            url = url + (url.indexOf('?') < 0 ? "?" : "&") + query;
        }
        return request("GET", url, null, headers, connectTimeout, readTimeout, throwError);
    }

    private static byte[] request(String method, String url, String body, Map<String, String> headers,
            Integer connectTimeout, Integer readTimeout, boolean throwError) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(null == connectTimeout ? CONNECT_TIMEOUT : connectTimeout);
            conn.setReadTimeout(null == readTimeout ? READ_TIMEOUT : readTimeout);
            conn.setUseCaches(false);
            if (null != headers) {
                for (Map.Entry<String, String> h : headers.entrySet()) {
                    // Caller headers are set first, so on a request with a body the Content-Type
                    // set below replaces any caller value.
                    conn.setRequestProperty(h.getKey(), h.getValue());
                }
            }
            if (null != body) {
                conn.setDoOutput(true);
                // The body must be written before getResponseCode, which sends the request; after
                // that the output stream can no longer be obtained.
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = conn.getResponseCode();
            // Any code below 400 is treated as success and its body is read.
            if (code >= 400) {
                if (throwError) {
                    // BaseException is not an IOException, so it bypasses the catch below; the
                    // finally block still disconnects.
                    BaseException.throwException("请求错误:服务器返回[{}]", code);
                }
                return null;
            }
            try (InputStream in = conn.getInputStream()) {
                return in.readAllBytes();
            }
        } catch (IOException e) {
            if (throwError) {
                // Covers malformed URLs, connect and read timeouts, and other I/O errors. The
                // message includes the final URL with its query.
                BaseException.throwException("请求[{}]失败：{}", url, e.getMessage());
            }
            return null;
        } finally {
            if (null != conn) {
                conn.disconnect();
            }
        }
    }

    private static String buildParams(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        if (null == params) {
            return "";
        }
        for (Map.Entry<String, String> p : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            String value = null == p.getValue() ? "" : p.getValue();
            // URLEncoder uses form encoding, so a space becomes "+" and "&" becomes "%26". Entries
            // follow the map's iteration order.
            sb.append(URLEncoder.encode(p.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(value, StandardCharsets.UTF_8));
        }
        return sb.toString();
    }
}
