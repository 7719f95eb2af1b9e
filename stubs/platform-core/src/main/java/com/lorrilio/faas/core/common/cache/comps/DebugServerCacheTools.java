package com.lorrilio.faas.core.common.cache.comps;

import com.lorrilio.faas.core.common.cache.comps.bean.DebugServer;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * 平台替身（stand-in）：代替平台的微服务调试地址缓存（内存）
 */
@Component
public class DebugServerCacheTools {

    private final Map<String, List<DebugServer>> servers = new ConcurrentHashMap<>();

    /**
     * 取系统对该开发者可用的调试地址：clientIp 相同或为 * 的第一个；host 替身不用
     */
    public DebugServer get(String systemId, String clientIp, String host) {
        List<DebugServer> list = servers.get(systemId);
        if (null == list) {
            return null;
        }
        for (DebugServer ds : list) {
            if ("*".equals(ds.getClientIp()) || clientIp.equals(ds.getClientIp())) {
                return ds;
            }
        }
        return null;
    }

    /**
     * 整体替换系统的调试地址
     */
    public void put(String systemId, List<DebugServer> list) {
        servers.put(systemId, list);
    }

}
