/*
 * Keeps the open server-sent-events subscriptions in a static concurrent map keyed by guid and
 * pushes messages to one of them. put registers callbacks so that completion, error or timeout
 * removes the entry. send wraps each payload in a WebSocketResponse and writes it as a JSON
 * string.
 */
package com.zalvario.debugger.apps.apps.websocket.cache;

import com.lorrilio.framework.boot.utils.utils.StringUtil;
import com.zalvario.debugger.apps.apps.websocket.bean.WebSocketResponse;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

public class SocketCache {

    private static Map<String, SocketBean> cache = new ConcurrentHashMap<>();

    /**
     * 添加
     */
    public static void put(String guid, SseEmitter emitter) {
        SocketBean bean = new SocketBean(guid, emitter);
        // The callbacks are attached before the entry is stored, so an emitter that ends at any
        // later point clears its own entry.
        emitter.onCompletion(() ->remove(guid));
        emitter.onError(err -> {
            remove(guid);
            if (null != err) {
                err.printStackTrace();
            }
        });
        emitter.onTimeout(() -> remove(guid));

        cache.put(guid, bean);
    }

    /**
     * 推送消息
     */
    public static boolean send(Object data) {
        SocketBean sb=get();

        try {
            WebSocketResponse wsb=new WebSocketResponse();
            wsb.setTime(new Date());
            wsb.setData(data);
            // With no subscriber, sb is null, this call throws, and the catch returns false; any
            // other send failure also removes that entry.
            sb.getEmitter().send(StringUtil.toJson(wsb));

            return true;
        } catch (Exception e) {
            if(null!=sb)
                 remove(sb.getGuid());
            return false;
        }
    }

    /**
     * 获取
     */
    public static SocketBean get() {
        if (cache.isEmpty())
            return null;

        // Returns whichever entry the iterator yields first; ConcurrentHashMap keeps no insertion
        // order, so with several entries the choice is arbitrary.
        Iterator iterator = getCache().keySet().iterator();
        while (iterator.hasNext()) {
            String k = (String) iterator.next();
            return getCache().get(k);
        }
        return null;
    }

    /**
     * 获取
     */
    public static SocketBean get(String guid) {
        return cache.get(guid);
    }

    /**
     * 移除
     */
    private static void remove(String guid) {
        cache.remove(guid);
    }

    public static Map<String, SocketBean> getCache() {
        return cache;
    }
}
