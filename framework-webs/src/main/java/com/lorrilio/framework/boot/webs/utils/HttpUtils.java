/*
 * Reads run-time facts about the current process and request: getWebAppRealPath uses only system
 * properties, while getIpAddr and getHost go through HttpStackManager and yield null off a request
 * thread.
 */
package com.lorrilio.framework.boot.webs.utils;

import com.lorrilio.framework.boot.webs.stackdata.HttpStackManager;

import javax.servlet.http.HttpServletRequest;

/**
 * @Description: Http工具
 */
public class HttpUtils {

    /**
     * 运行目录的系统属性名，未设置时取工作目录(user.dir)
     */
    public static final String RUN_PATH_PROPERTY = "debugger.run-path";

    /**
     * 应用运行目录，结尾不带分隔符
     */
    public static String getWebAppRealPath() {
        String path = System.getProperty(RUN_PATH_PROPERTY, System.getProperty("user.dir"));
        // Trims every trailing / or \ but keeps at least one character, so "/data//" becomes
        // "/data" and a root "/" stays "/".
        while (path.length() > 1 && (path.endsWith("/") || path.endsWith("\\"))) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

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
