/*
 * Issues and reads a browser-session cookie named "Debugger". writeCookie creates a lowercased
 * GUID, stores an empty map under it in the SessionCacheTools singleton, and then adds the cookie
 * to the response. getLoginSession reads the same cookie and looks up its value in that cache. A
 * request finds a session only after an earlier response carried a cookie from writeCookie.
 */
package com.zalvario.debugger.apps.common.interceptor;

import com.lorrilio.framework.boot.utils.utils.CookieTools;
import com.lorrilio.framework.boot.utils.utils.StringUtil;
import com.zalvario.debugger.apps.common.cache.comps.SessionCacheTools;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DgCookieTools {

    public static final String SHORT_NAME = "Debugger";

    public static void writeCookie(HttpServletResponse response) {
        String sessionId = StringUtil.GUID().toLowerCase();
        Cookie cookie = new Cookie(SHORT_NAME, sessionId);
        // A negative max age makes the cookie last only for the browser session, so the browser
        // does not keep it after it closes.
        cookie.setMaxAge(-1);
        // A path of "/" makes the browser send the cookie with every request, so AppInterceptor
        // can check it on any namespace.
        cookie.setPath("/");
        Map<String, Object> map = new HashMap<>();
        // The cache entry is created before the cookie is sent, so the first request that carries
        // the cookie already finds a non-null session.
        SessionCacheTools.getInstance().putLoginSession(sessionId, map);
        CookieTools.addCookie(response, cookie, true);
    }

    public static Map<String, Object> getLoginSession(HttpServletRequest request) {
        // The cookie's value is the key that writeCookie stored, so the lookup succeeds only while
        // the cache still holds that entry.
        String sessionId = CookieTools.getCookie(request, SHORT_NAME);
        return SessionCacheTools.getInstance().getLoginSession(sessionId);
    }

}
