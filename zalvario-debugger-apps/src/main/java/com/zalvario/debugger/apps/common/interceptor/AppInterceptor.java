/*
 * Decides whether a request may proceed. A namespace found in oklist always passes. Any other
 * namespace passes only when DgCookieTools finds a cookie-based login session for the request.
 * getLoginUser always returns null, so the only access check is whether the session exists.
 */
package com.zalvario.debugger.apps.common.interceptor;

import com.lorrilio.framework.boot.forms.user.BaseUserForm;
import com.lorrilio.framework.boot.webs.mvc.interceptor.BaseInterceptor;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AppInterceptor extends BaseInterceptor {

    /**
     * List.contains compares whole strings exactly, so a trailing slash or a deeper path under
     * these entries does not match and needs a session.
     */
    private List<String> oklist = Arrays.asList("/debugger/login", "/api/websocket");

    @Override
    protected BaseUserForm getLoginUser(HttpServletRequest req, HttpServletResponse res, Object action) {
        return null;
    }

    @Override
    protected boolean isCanAccess(HttpServletRequest request, HttpServletResponse response, String namespace, String method, BaseUserForm baseSessionForm, Object action) {
        if (oklist.contains(namespace)) {
            return true;
        }
        // Only null means there is no session. writeCookie stores an empty map, and that empty map
        // counts as logged in.
        Map<String, Object> session = DgCookieTools.getLoginSession(request);
        return null != session;
    }
}
