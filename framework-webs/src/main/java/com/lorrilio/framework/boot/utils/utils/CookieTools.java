/*
 * Adds a cookie to a response with a chosen HttpOnly flag, and looks up a cookie value on a
 * request by name.
 */
package com.lorrilio.framework.boot.utils.utils;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * @Description: Cookie工具
 */
public class CookieTools {

    /**
     * 写入Cookie
     *
     * @param httpOnly 为 true 时脚本不可读取该Cookie
     */
    public static void addCookie(HttpServletResponse response, Cookie cookie, boolean httpOnly) {
        // Modifies the caller's Cookie object before adding it.
        cookie.setHttpOnly(httpOnly);
        response.addCookie(cookie);
    }

    /**
     * 读取Cookie值，不存在时返回 null
     */
    public static String getCookie(HttpServletRequest request, String name) {
        Cookie[] cookies = request.getCookies();
        // getCookies returns null when the request carries no cookies.
        if (null == cookies) {
            return null;
        }
        for (Cookie cookie : cookies) {
            // Names compare case-sensitively, and the first match wins if the same name appears
            // more than once; a null name matches nothing.
            if (cookie.getName().equals(name)) {
                return cookie.getValue();
            }
        }
        return null;
    }

}
