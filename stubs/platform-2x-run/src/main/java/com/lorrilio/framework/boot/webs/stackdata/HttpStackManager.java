package com.lorrilio.framework.boot.webs.stackdata;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 平台 2.x 替身（stand-in）：代替框架的当前请求栈（jakarta），取当前线程正在处理的请求与响应；
 * Spring MVC 为每个请求在线程上放入 ServletRequestAttributes，请求线程之外返回 null
 */
public class HttpStackManager {

    public static HttpServletRequest getRequest() {
        ServletRequestAttributes attributes = getAttributes();
        return null == attributes ? null : attributes.getRequest();
    }

    public static HttpServletResponse getResponse() {
        ServletRequestAttributes attributes = getAttributes();
        return null == attributes ? null : attributes.getResponse();
    }

    private static ServletRequestAttributes getAttributes() {
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        if (attributes instanceof ServletRequestAttributes) {
            return (ServletRequestAttributes) attributes;
        }
        return null;
    }

}
