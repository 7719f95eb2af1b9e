/*
 * Servlet filter that gives a request without a dev user session the fixed debugger user. It looks
 * up the request's user through DevUserSessionTools. When none is found, it builds the user with
 * DebuggerTools, adds a session cookie carrying the user's id and token to the response, and
 * stores the user. Requests that already resolve to a user pass through untouched.
 */
package com.zalvario.plugins.debugger.config;

import com.lorrilio.faas.basic.api.user.bean.User;
import com.lorrilio.faas.core.common.cache.comps.DevUserSessionTools;
import com.lorrilio.framework.boot.core.components.BaseBusiness;
import com.lorrilio.framework.boot.utils.utils.CookieTools;
import com.zalvario.plugins.debugger.util.DebuggerTools;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnClass(name = "javax.servlet.Filter")
public class DevUserInitFilter1x extends BaseBusiness implements Filter {

    @Autowired
    protected DevUserSessionTools devUserSessionTools;

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain filterChain) throws IOException, ServletException {

        User user = devUserSessionTools.getUser((HttpServletRequest) req);

        // No dev session yet: create the debugger user and hand out its session cookie
        if (null == user) {
            user = DebuggerTools.createUser();
            writeCookie(user, (HttpServletResponse) res);
        }

        // The chain runs in both branches, so this filter never stops a request.
        filterChain.doFilter(req, res);

    }

    private void writeCookie(User user, HttpServletResponse response) {

        String sessionId = user.getTokenId();
        // The cookie value takes the form userId@tokenId, for example 0000@TOKEN_ID for the
        // debugger user. This is the same shape DebuggerTools uses for wsTokenId.
        sessionId = user.getUserId() + "@" + sessionId;

        Cookie cookie = new Cookie("GdFaasDev", sessionId);
        // A negative max age makes this a browser-session cookie that is not kept on disk. Path /
        // sends it with requests for every path on the host.
        cookie.setMaxAge(-1);
        cookie.setPath("/");

        // This is set before putUser, so the stored user carries this login-source value.
        user.setLoginFrom(10);

        CookieTools.addCookie(response, cookie, true);
        devUserSessionTools.putUser(user, false);

    }

}
