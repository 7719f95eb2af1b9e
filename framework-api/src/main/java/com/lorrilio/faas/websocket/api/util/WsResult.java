/*
 * Holds the push service's reply as read back from JSON; it has only getters, so Gson fills the
 * fields directly.
 */
package com.lorrilio.faas.websocket.api.util;

/**
 * 推送服务的反馈：code=0 成功，data 为消息计数
 */
public class WsResult {

    private Integer code;

    private Object data;

    public Integer getCode() {
        return code;
    }

    public Object getData() {
        return data;
    }

}
