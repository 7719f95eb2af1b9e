package com.lorrilio.framework.boot.utils.utils;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * 平台 2.x 替身（stand-in）：代替框架的 Cookie 工具（jakarta）
 */
public class CookieTools {

    /**
     * 写入Cookie
     *
     * @param httpOnly 为 true 时脚本不可读取该Cookie
     */
    public static void addCookie(HttpServletResponse response, Cookie cookie, boolean httpOnly) {
        cookie.setHttpOnly(httpOnly);
        response.addCookie(cookie);
    }

    /**
     * 读取Cookie值，不存在时返回 null
     */
    public static String getCookie(HttpServletRequest request, String name) {
        Cookie[] cookies = request.getCookies();
        if (null == cookies) {
            return null;
        }
        for (Cookie cookie : cookies) {
            if (cookie.getName().equals(name)) {
                return cookie.getValue();
            }
        }
        return null;
    }

}
