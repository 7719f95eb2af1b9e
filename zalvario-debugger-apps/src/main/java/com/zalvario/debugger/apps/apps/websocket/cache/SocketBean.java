/*
 * Pairs a subscription guid with its server-sent-events emitter, so SocketCache can remove the
 * entry by guid when a push through that emitter fails.
 */
package com.zalvario.debugger.apps.apps.websocket.cache;

import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

public class SocketBean {

    private String guid;

    private SseEmitter emitter;

    public SocketBean(String guid, SseEmitter emitter) {
        this.guid = guid;
        this.emitter = emitter;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public SseEmitter getEmitter() {
        return emitter;
    }

    public void setEmitter(SseEmitter emitter) {
        this.emitter = emitter;
    }
}
