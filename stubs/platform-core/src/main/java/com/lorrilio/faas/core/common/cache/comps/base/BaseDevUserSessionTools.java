package com.lorrilio.faas.core.common.cache.comps.base;

import com.lorrilio.faas.basic.api.user.bean.User;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 平台替身（stand-in）：代替平台开发用户会话缓存中与 servlet 无关的部分，1.x（javax）与 2.x（jakarta）的
 * DevUserSessionTools 各自继承它，只加按请求取用户的方法。
 * 会话编码即 Cookie GdFaasDev 的值：userId@tokenId。
 */
public abstract class BaseDevUserSessionTools {

    /** 开发用户会话的 Cookie 名称 */
    public static final String COOKIE_NAME = "GdFaasDev";

    private final Map<String, User> users = new ConcurrentHashMap<>();

    private final Map<String, Map<String, Object>> attributes = new ConcurrentHashMap<>();

    /**
     * 按会话编码取用户，没有时返回 null
     */
    protected User getUser(String sessionId) {
        if (null == sessionId) {
            return null;
        }
        return users.get(sessionId);
    }

    /**
     * 存入用户会话；isSingle 为 true 时先移除同一用户的其他会话
     */
    public void putUser(User user, boolean isSingle) {
        if (isSingle) {
            users.values().removeIf(u -> u.getUserId().equals(user.getUserId()));
        }
        users.put(sessionId(user), user);
    }

    /**
     * 取用户会话中的属性，没有时返回 null
     */
    public Object getAttribute(User user, String key) {
        Map<String, Object> map = attributes.get(sessionId(user));
        return null == map ? null : map.get(key);
    }

    public void setAttribute(User user, String key, Object value) {
        attributes.computeIfAbsent(sessionId(user), k -> new ConcurrentHashMap<>()).put(key, value);
    }

    private static String sessionId(User user) {
        return user.getUserId() + "@" + user.getTokenId();
    }

}
