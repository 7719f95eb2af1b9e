/*
 * Starts a Spring Boot application by passing the primary class and arguments straight to
 * SpringApplication.run; subclasses can also use the protected static logger.
 */
package com.lorrilio.framework.boot.webs.application;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;

/**
 * @Description: 单体Web应用启动基类
 */
public class SignleWebApplication {

    protected static Logger logger = LoggerFactory.getLogger(SignleWebApplication.class);

    /**
     * 启动Spring Boot应用
     */
    protected static void run(Class<?> primarySource, String[] args) {
        SpringApplication.run(primarySource, args);
    }

}
