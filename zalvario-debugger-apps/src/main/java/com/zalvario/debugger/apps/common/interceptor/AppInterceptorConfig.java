/*
 * Registers one AppInterceptor with Spring MVC for every request path. Any path that is let
 * through is decided inside that interceptor, not here.
 */
package com.zalvario.debugger.apps.common.interceptor;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * 注册登录拦截器：所有路径都经过AppInterceptor，由它放行/debugger/login与/api/websocket
 */
@Configuration
public class AppInterceptorConfig implements WebMvcConfigurer {

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(new AppInterceptor()).addPathPatterns("/**");
    }
}
