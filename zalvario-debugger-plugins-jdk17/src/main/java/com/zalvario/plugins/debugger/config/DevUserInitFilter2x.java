/*
 * Servlet filter that gives a request without a dev user a fresh one. It asks DevUserSessionTools
 * for the request's user. If none is found, it creates one with DebuggerTools, sends it to the
 * client as a cookie, and saves it through DevUserSessionTools. The request is then passed down
 * the chain in either case.
 */
package com.zalvario.plugins.debugger.config;

import com.lorrilio.faas.basic.api.user.bean.User;
import com.lorrilio.faas.core.common.cache.comps.DevUserSessionTools;
import com.lorrilio.framework.boot.core.components.BaseBusiness;
import com.lorrilio.framework.boot.utils.utils.CookieTools;
import com.zalvario.plugins.debugger.util.DebuggerTools;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.stereotype.Component;

/**
 * 自动初始化一个默认用户
 *
 */
@Component
@ConditionalOnClass(name = "jakarta.servlet.Filter")
public class DevUserInitFilter2x extends BaseBusiness implements Filter {

	/**
	 * Used both to look up the request's user and to save a newly created one.
	 */
	@Autowired
	protected DevUserSessionTools devUserSessionTools;
	
	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {

		//get user from request.
		User user = this.devUserSessionTools.getUser((HttpServletRequest) request);
		// The new user is only written to the response, so the current request object still
		// carries no user cookie.
		if (null == user) {
			user = DebuggerTools.createUser();
			writeCookie(user, (HttpServletResponse) response);
		}
		// The cookie is added before the chain runs, since headers added after downstream code
		// commits the response are lost.
		chain.doFilter(request, response);
	}

	private void writeCookie(User user, HttpServletResponse response) {
		String token = user.getTokenId();
		// Cookie value is userId@tokenId, for example user "u1" with token "abc" gives "u1@abc".
		token = user.getUserId() + "@" + token;

		Cookie cookie = new Cookie("GdFaasDev", token);
		// A negative max age makes it a browser-session cookie, and path "/" sends it for every
		// path on the host.
		cookie.setMaxAge(-1);
		cookie.setPath("/");

		// login source code for the debugger dev user
		user.setLoginFrom(10);

		CookieTools.addCookie(response, cookie, true);
				
		// The user is saved after setLoginFrom, so the stored user carries that login source.
		this.devUserSessionTools.putUser(user, false);
	}
	
}
