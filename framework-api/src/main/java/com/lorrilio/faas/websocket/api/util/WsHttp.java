/*
 * Sends HTTP POST requests with Commons HttpClient, either as form parameters from a string map or
 * as a raw byte body labelled as JSON. Each call builds its own client and method, treats any
 * status other than 200 as failure, returns the response body bytes, and releases the connection
 * afterwards. The static block registers a custom https protocol on port 443 once, when the class
 * loads, before any request runs.
 */
package com.lorrilio.faas.websocket.api.util;

import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.protocol.Protocol;

public class WsHttp {

    static {
        Protocol https = new Protocol("https", new WsSSLProtocolSocket(), 443);
        Protocol.registerProtocol("https", https);
    }

    /**
     * 发送POST请求
     * 
     * @param url
     *            请求的URL地址
     * @param map
     *            请求的参数
     * @return 返回结果
     * @throws Exception
     */
    public static byte[] doPost(String url, Map<String, String> map) throws Exception {
        return doPost(url, map, "UTF-8");
    }

    /**
     * 发送POST请求
     * 
     * @param url
     *            请求的URL地址
     * @param map
     *            请求的参数
     * @return 返回结果
     * @throws Exception
     */
    public static byte[] doPost(String url, Map<String, String> map, String encode) throws Exception {

        HttpClient client = new HttpClient();
        // 超时时间
        client.getParams().setSoTimeout(600000);

        PostMethod method = new PostMethod(url);

        // 声明编码
        method.getParams().setContentCharset(encode);

        for (String key : map.keySet()) {

            String value = map.get(key);
            // Entries whose value WsUtil.isNull flags are left out of the form instead of being
            // sent empty.
            if (WsUtil.isNull(value))
                continue;

            method.addParameter(key, value);
        }

        try {
            int status = client.executeMethod(method);
            // Any status other than 200, such as 204, is thrown and then rewrapped by the catch
            // below.
            if (status != 200) {
                throw new Exception("对方服务器返回错误：" + status);
            }
            return method.getResponseBody();
        } catch (Exception ex) {
            ex.printStackTrace();
            // The new Exception carries only the message text, so the original stack appears only
            // in the printed trace.
            throw new Exception("发送数据失败：" + ex.getMessage());
        } finally {
            // The body was already read into a byte array, so releasing here on every path loses
            // nothing.
            method.releaseConnection();
        }
    }

    /**
     * 发送POST请求
     * 
     * @param url
     *            请求的URL地址
     * @param buf
     *            请求的数据
     * @return 返回结果
     * @throws Exception
     */
    public static byte[] doPost(String url, byte[] buf) throws Exception {
        return doPost(url, buf, "UTF-8");
    }

    /**
     * 发送POST请求
     * 
     * @param url
     *            请求的URL地址
     * @param buf
     *            请求的数据
     * @return 返回结果
     * @throws Exception
     */
    public static byte[] doPost(String url, byte[] buf, String enCode) throws Exception {

        HttpClient client = new HttpClient();
        // 超时时间
        client.getParams().setSoTimeout(60000);

        PostMethod method = new PostMethod(url);
        // The header only names the charset; the caller must already have encoded buf with it.
        method.setRequestHeader("Content-Type", "application/json; charset=" + enCode);

        ByteArrayRequestEntity re = new ByteArrayRequestEntity(buf);

        method.setRequestEntity(re);
        // Chunked transfer means no Content-Length header is sent.
        method.setContentChunked(true);

        try {
            int status = client.executeMethod(method);
            if (status != 200) {
                throw new Exception("对方服务器返回错误：" + status);
            }
            return method.getResponseBody();
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new Exception("发送数据失败：" + ex.getMessage());
        } finally {
            method.releaseConnection();
        }
    }
}
