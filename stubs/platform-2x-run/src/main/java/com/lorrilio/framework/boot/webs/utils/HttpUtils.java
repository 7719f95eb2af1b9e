package com.lorrilio.framework.boot.webs.utils;

import com.lorrilio.framework.boot.webs.stackdata.HttpStackManager;

import jakarta.servlet.http.HttpServletRequest;

/**
 * 平台 2.x 替身（stand-in）：代替框架的 Http 工具（jakarta），只含调试插件用到的方法
 */
public class HttpUtils {

    /**
     * 当前请求的客户端IP：经代理时取 X-Forwarded-For 的第一个地址；无当前请求时返回 null
     */
    public static String getIpAddr() {
        HttpServletRequest request = HttpStackManager.getRequest();
        if (null == request) {
            return null;
        }
        String ip = request.getHeader("X-Forwarded-For");
        if (null != ip && !ip.trim().isEmpty()) {
            return ip.split(",")[0].trim();
        }
        return request.getRemoteAddr();
    }

    /**
     * 当前请求访问的主机名；无当前请求时返回 null
     */
    public static String getHost() {
        HttpServletRequest request = HttpStackManager.getRequest();
        return null == request ? null : request.getServerName();
    }

}
