/*
 * Gates a Spring MVC request before its handler runs. preHandle reduces the path to a namespace
 * and method, asks the subclass for the current user, and hands both, with the handler, to the
 * subclass's isCanAccess, whose answer alone decides; a null user is passed on unchecked. A
 * refusal writes the JSON error and returns false, so the handler is skipped.
 */
package com.lorrilio.framework.boot.webs.mvc.interceptor;

import com.google.gson.GsonBuilder;
import com.lorrilio.framework.boot.forms.user.BaseUserForm;
import com.lorrilio.framework.boot.webs.utils.bean.BaseResult;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.HandlerInterceptor;

/**
 * @Description: 访问拦截器基类
 * 由请求路径（去掉上下文路径）得到命名空间与方法名，例如 /debugger/login/doLogin.htm 的命名空间为
 * /debugger/login、方法名为 doLogin；子类判定不可访问时应答未登录错误并中止请求。
 */
public abstract class BaseInterceptor implements HandlerInterceptor {

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        // Context /app turns /app/a/b.htm into /a/b.htm; the root context path is empty, which
        // leaves the URI whole.
        String path = request.getRequestURI().substring(request.getContextPath().length());
        int i = path.lastIndexOf('/');
        // If there is no slash, the whole path becomes the method; "/" alone leaves both parts
        // empty.
        String namespace = i < 0 ? "" : path.substring(0, i);
        String method = path.substring(i + 1);
        if (method.endsWith(".htm")) {
            method = method.substring(0, method.length() - ".htm".length());
        }

        BaseUserForm user = getLoginUser(request, response, handler);
        if (isCanAccess(request, response, namespace, method, user, handler)) {
            return true;
        }

        BaseResult result = new BaseResult();
        result.setCode(1);
        result.setMessage("未登录或登录已失效");
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write(new GsonBuilder().serializeNulls().create().toJson(result));
        return false;
    }

    /**
     * 当前登录用户
     */
    protected abstract BaseUserForm getLoginUser(HttpServletRequest req, HttpServletResponse res, Object action);

    /**
     * 是否可访问
     */
    protected abstract boolean isCanAccess(HttpServletRequest request, HttpServletResponse response, String namespace, String method, BaseUserForm baseSessionForm, Object action);

}
