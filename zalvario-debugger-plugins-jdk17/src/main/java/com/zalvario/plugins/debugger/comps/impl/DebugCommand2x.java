/*
 * Forwards the current HTTP request to the debugger command page. The request and response come
 * from HttpStackManager, not from parameters, so forward() relies on it holding the pair for the
 * current call. A failed forward is logged and then rethrown as a BaseException, so the caller
 * gets an error rather than an empty response.
 */
package com.zalvario.plugins.debugger.comps.impl;

import com.lorrilio.framework.boot.core.components.BaseBusiness;
import com.lorrilio.framework.boot.utils.exception.BaseException;
import com.lorrilio.framework.boot.webs.stackdata.HttpStackManager;
import com.zalvario.plugins.debugger.comps.DebugCommandService;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.stereotype.Component;

/**
 * Registered as a bean only when the Jakarta servlet API is on the classpath.
 */
@Component
@ConditionalOnClass(name = "jakarta.servlet.http.HttpServletRequest")
public class DebugCommand2x extends BaseBusiness implements DebugCommandService {

	@Override
	public void forward() {
		HttpServletRequest request = HttpStackManager.getRequest();
		HttpServletResponse response = HttpStackManager.getResponse();
		try {
			// A forward needs a response that is not yet committed, otherwise the container throws
			// IllegalStateException.
			request.getRequestDispatcher("/gdpaas/debugger/command.htm").forward(request, response);
		} catch (ServletException | IOException e) {
			log.error("重定向失败：{}", e.getMessage(), e);
			// 转发失败以失败应答返回，不留空应答
			BaseException.throwException("重定向失败：{}", e.getMessage());
		}
	}
	
}
