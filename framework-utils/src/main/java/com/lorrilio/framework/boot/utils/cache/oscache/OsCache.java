/*
 * Keeps one process-wide map from string keys to values, reached through getInstance. The
 * ConcurrentHashMap lets threads get and put without extra locking, and since this class has no
 * remove, entries stay for the life of the process.
 */
package com.lorrilio.framework.boot.utils.cache.oscache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 进程内缓存（单例），数据只保存在内存中
 *
 */
public class OsCache {
    private static final OsCache instance = new OsCache();

    private final Map<String, Object> cache = new ConcurrentHashMap<>();

    private OsCache() {
    }

    public static OsCache getInstance() {
        return instance;
    }

    /**
     * ConcurrentHashMap throws NullPointerException for a null key.
     */
    public Object get(String key) {
        return cache.get(key);
    }

    /**
     * A null key or a null value throws NullPointerException, so null cannot be cached.
     */
    public void put(String key, Object value) {
        cache.put(key, value);
    }
}
