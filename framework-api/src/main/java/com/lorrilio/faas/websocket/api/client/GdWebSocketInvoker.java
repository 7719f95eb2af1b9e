package com.lorrilio.faas.websocket.api.client;

import com.lorrilio.faas.websocket.api.bean.WsData;
import com.lorrilio.faas.websocket.api.exception.GdWebSocketException;
import com.lorrilio.faas.websocket.api.util.WsHttp;
import com.lorrilio.faas.websocket.api.util.WsResult;
import com.lorrilio.faas.websocket.api.util.WsUtil;

import java.util.HashMap;
import java.util.Map;

public class GdWebSocketInvoker {

    /** 直接推送至用户url */
    private static final String SEND_TO_USER = "/api/websocket/sendToUser.htm";

    /** 直接推送至tokenId url */
    private static final String SEND_TO_USER_TOKEN = "/api/websocket/sendToUserToken.htm";

    /** 预生成变量：根地址 */
    private String rootUrl;

    /** 预生成变量：通信密钥 */
    private String mac;

    /** 预生成变量：应用ID */
    private String appId;

    private static final String enCode = "UTF-8";

    /**
     * 初始化 （不使用通信密钥验签）
     * 
     * @param rootUrl
     *            根路径
     * @param appId
     *            应用ID 传输数据时需要提供
     */
    public void init(String rootUrl, String appId) {
        this.rootUrl = rootUrl;
        this.appId = appId;
    }

    /**
     * 初始化 （使用通信密钥验签加密传输）
     * 
     * @param rootUrl
     *            根路径
     * @param appId
     *            应用ID 传输数据时需要提供
     * @param mac
     *            通信密钥
     */
    public void init(String rootUrl, String appId, String mac) {
        this.rootUrl = rootUrl;
        this.appId = appId;
        this.mac = mac;
    }

    /**
     * 直接发送消息
     * 
     * @param userId
     *            要发送的用户ID
     * @param data
     *            要发送的消息
     * @return 消息计数
     */
    public int sendToUser(String userId, WsData data) {

        // 数据验证
        if (null == data) {
            throw new GdWebSocketException("传输数据不允许为空");
        }

        Map<String, Object> params = new HashMap<String, Object>();

        // 用户id、 数据、 appId
        params.put("userId", userId);
        params.put("data", data);
        params.put("appId", appId);

        // 推送消息：初始化时给了通信密钥才签名
        return send(SEND_TO_USER, params, !WsUtil.isNull(mac));
    }

    /**
     * 直接发送消息 指定tokenId单点推送 默认全用户所有平台推送
     * 
     * @param userId
     *            要发送的用户ID
     * @param tokenId
     *            指定tokenId推送 为null为则进行广播
     * @param data
     *            要发送的消息
     * @return 消息计数
     */
    public int sendToUserToken(String userId, String tokenId, WsData data) {

        // 调用默认推送方式
        return this.sendToUserToken(userId, tokenId, data, true);
    }

    /**
     * 直接发送消息 指定tokenId单点推送
     * 
     * @param userId
     *            要发送的用户ID
     * @param tokenId
     *            指定tokenId推送 为null为则进行广播
     * @param isBroadcast
     *            指定tokenId推送方式：true-全用户所有平台推送；false-当前用户当前平台推送
     * @param data
     *            要发送的消息
     * @return 消息计数
     */
    public int sendToUserToken(String userId, String tokenId, WsData data, boolean isBroadcast) {

        // 数据验证
        if (null == data) {
            throw new GdWebSocketException("传输数据不允许为空");
        }

        Map<String, Object> params = new HashMap<String, Object>();

        // tokenId、 用户id、 数据、 推送方式、 appId
        params.put("tokenId", tokenId);
        params.put("userId", userId);
        params.put("data", data);
        params.put("isBroadcast", (isBroadcast ? "1" : "0"));
        params.put("appId", appId);

        // 推送消息
        return send(SEND_TO_USER_TOKEN, params);
    }

    /**
     * 直接发送消息 指定tokenId单点推送 指定应用平台单平台推送
     * 
     * @param userId
     *            要发送的用户ID
     * @param tokenId
     *            指定tokenId推送 为null为则进行广播
     * @param data
     *            要发送的消息
     * @return 消息计数
     */
    public int sendToUserToken(String userId, String tokenId, WsData data, String browseFlag) {

        // 数据验证
        if (null == data) {
            throw new GdWebSocketException("传输数据不允许为空");
        }

        Map<String, Object> params = new HashMap<String, Object>();

        // tokenId、 用户id、 数据、 appId
        params.put("tokenId", tokenId);
        params.put("userId", userId);
        params.put("data", data);
        params.put("isBroadcast", "0"); // 当前用户单平台推送
        params.put("appId", appId);
        params.put("browseFlag", browseFlag); // 指定推送平台

        // 推送消息
        return send(SEND_TO_USER_TOKEN, params);
    }

    /**
     * 直接发送消息
     * 
     * @param suburl
     *            调用的WebSocket地址 子地址
     * @param params
     *            传输的消息
     * @return 消息计数
     */
    private int send(String suburl, Map<String, Object> params) {
        return send(suburl, params, false);
    }

    /**
     * 直接发送消息
     * 
     * @param suburl
     *            调用的WebSocket地址 子地址
     * @param params
     *            传输的消息
     * @return 消息计数
     */
    private int send(String suburl, Map<String, Object> params, boolean isNeedSign) {

        // 拼装全路径
        String url = String.format("%s%s", rootUrl, suburl);

        try {
            if (isNeedSign) {
                // 需要加密
                initSignData(params);
            }

            // 将传输的参数进行JSON化
            String json = WsUtil.toJson(params);

            // 将传输的数据进行抓发
            byte[] buffer = WsHttp.doPost(url, json.getBytes(enCode));
            if (null == buffer) {
                return -1;
            }

            String retstr = new String(buffer, enCode);
            try {
                WsResult wr = WsUtil.fromJson(retstr, WsResult.class);

                // code=0 为成功反馈码，否则返回-1
                if (wr.getCode().intValue() != 0) {
                    return -1;
                }

                // 返回结果
                return Integer.parseInt(wr.getData().toString());
            } catch (Exception e) {
                System.out.println(retstr);
                throw e;
            }
        } catch (Exception e) {
            throw new GdWebSocketException("传输数据[" + url + "]失败：" + e.getMessage(), e);
        }
    }

    /***
     * 数据签名的初始化过程：原特征串：userId@appId:rand 根据初始化时的mac密钥对userId、appId、rand再进行一次MD5即前面串MD5加入mac串一起再做MD5;
     * 
     * @param params
     */
    private void initSignData(Map<String, Object> params) {
        if (WsUtil.isNull(mac)) {
            throw new GdWebSocketException("通信密钥未初始化");
        }

        // 获取参数userId
        String userId = (String) params.get("userId");

        // 获取参数appId
        String appId = (String) params.get("appId");

        // 生成随机数
        String rand = WsUtil.GUID();
        params.put("rand", rand);

        // 拼装签名原串 拼装特征串 userId@appId:guid 再添加mac
        String sign = String.format("%s@%s:%s", userId, appId, rand);
        sign = WsUtil.getMd5(WsUtil.getMd5(sign) + mac);

        // 添加签名
        params.put("sign", sign);
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

}
