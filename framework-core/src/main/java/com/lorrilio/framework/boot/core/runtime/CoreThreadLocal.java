/*
 * Holds a per-thread key-value map for passing context along one thread's calls. put stores
 * nothing until init has created the map. get returns null both before init and for absent keys.
 * remote drops the map, so on a reused thread old values do not reach later work.
 */
package com.lorrilio.framework.boot.core.runtime;

import java.util.HashMap;
import java.util.Map;

/**
 * @Description: ThreadLocal
 */
public class CoreThreadLocal {
    /**
     * 上下文，存放所有协同信息
     */
    private static final ThreadLocal<Map<String, Object>> context = new ThreadLocal<>();

    /**
     * 初始化当前线程栈
     */
    public static void init() {
        Map<String, Object> map = getCurrentThreadStack();
        // A repeated init keeps the existing map and its entries.
        if (null != map) {
            return;
        }
        map = new HashMap<>();
        context.set(map);
    }

    /**
     * 获取当前线程栈
     */
    public static Map<String, Object> getCurrentThreadStack() {
        return context.get();
    }

    /**
     * 向当前线程添加协同信息
     */
    public static void put(String k, Object v) {
        Map<String, Object> map = getCurrentThreadStack();
        if (null == map) {
            return;
        }
        map.put(k, v);
    }

    /**
     * 获取协同信息
     */
    public static Object get(String k) {
        Map<String, Object> map = getCurrentThreadStack();
        if (null == map) {
            return null;
        }
        return map.get(k);
    }

    /**
     * 清除当先线程栈的所有内容
     */
    public static void remote() {
        context.remove();
    }


}
