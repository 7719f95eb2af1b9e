package com.lorrilio.faas.websocket.api;

import com.lorrilio.faas.websocket.api.bean.WsData;
import com.lorrilio.faas.websocket.api.client.GdWebSocketInvoker;

public class GdWebSocket {

    /**
     * 默认socket地址
     */
    public static final String DEF_WSOCKET_URL = "http://websocket.example";

    /**
     * 单例模式
     */
    private static volatile GdWebSocket instance = null;

    /**
     * 锁对象：判断实例是否存在
     */
    private static final Object lock = new Object();

    /** webSocket 调用代理 */
    private GdWebSocketInvoker invoker = new GdWebSocketInvoker();

    /**
     * 创建单例对象
     */
    public static GdWebSocket getInstance() {

        // 如果存在则直接返回
        if (null != instance) {
            return instance;
        }

        // 如果不存在则先创建
        synchronized (lock) {
            // 防止在前一个对象被创建后并有别的进程进入创建方法
            if (null != instance) {
                return instance;
            }
            instance = new GdWebSocket();
        }
        return instance;
    }

    /**
     * 单例模式私有构造方法
     */
    private GdWebSocket() {
    }

    /**
     * 初始化 （不使用通信密钥验签）
     * 
     * @param rootUrl
     *            根路径
     * @param appId
     *            应用ID 传输数据时需要提供
     */
    public void init(String rootUrl, String appId) {
        invoker.init(rootUrl, appId);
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
        invoker.init(rootUrl, appId, mac);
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
        return invoker.sendToUser(userId, data);
    }

    /**
     * 直接发送消息 指定tokenId单点推送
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
        return invoker.sendToUserToken(userId, tokenId, data);
    }

    /**
     * 直接发送消息 指定tokenId单点推送
     * 
     * @param userId
     *            要发送的用户ID
     * @param tokenId
     *            指定tokenId推送 为null为则进行广播
     * @param isBroadcast
     *            指定tokenId推送方式：true-全用户所有平台推送；false-当前用户单端推送数据
     * @param data
     *            要发送的消息
     * @return 消息计数
     */
    public int sendToUserToken(String userId, String tokenId, WsData data, boolean isBroadcast) {
        return invoker.sendToUserToken(userId, tokenId, data, isBroadcast);
    }

}
