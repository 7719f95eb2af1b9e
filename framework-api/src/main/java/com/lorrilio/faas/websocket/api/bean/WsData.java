/*
 * Carries one pushed message, an integer type plus a payload that is either plain text or a
 * key-value map, which Gson writes out field by field.
 */
package com.lorrilio.faas.websocket.api.bean;

import java.util.Map;

/**
 * 推送的消息：消息类型 + 消息内容（以Gson按字段转JSON）
 */
public class WsData {

    /** 消息类型 */
    private int type;

    /** 消息内容：文本或键值对 */
    private Object data;

    public WsData(int type, String data) {
        this.type = type;
        this.data = data;
    }

    public WsData(int type, Map<String, Object> data) {
        this.type = type;
        this.data = data;
    }

}
