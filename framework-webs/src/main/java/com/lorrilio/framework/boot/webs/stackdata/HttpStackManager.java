/*
 * Both getters share getAttributes, so each returns its half of the same thread-bound attributes
 * or null, and callers must test for null.
 */
package com.lorrilio.framework.boot.webs.stackdata;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * @Description: 当前请求栈：取当前线程正在处理的请求与响应
 * Spring MVC（DispatcherServlet 与 Spring Boot 的 RequestContextFilter）为每个请求在线程上放入
 * ServletRequestAttributes(request, response)，因此无需另注册过滤器；请求线程之外返回 null。
 */
public class HttpStackManager {

    public static HttpServletRequest getRequest() {
        ServletRequestAttributes attributes = getAttributes();
        return null == attributes ? null : attributes.getRequest();
    }

    public static HttpServletResponse getResponse() {
        ServletRequestAttributes attributes = getAttributes();
        // The response can be null even when attributes are present, because
        // ServletRequestAttributes built from a request alone carries no response.
        return null == attributes ? null : attributes.getResponse();
    }

    private static ServletRequestAttributes getAttributes() {
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        // A null holder value also fails instanceof, so this one check covers both the no-request
        // case and non-servlet attributes.
        if (attributes instanceof ServletRequestAttributes) {
            return (ServletRequestAttributes) attributes;
        }
        return null;
    }

}
