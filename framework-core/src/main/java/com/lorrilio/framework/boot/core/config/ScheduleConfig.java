/*
 * Gives Spring's scheduled-task registrar its own fixed-size thread pool and shuts that pool down
 * when the container closes. configureTasks creates the pool and keeps it in a field so destroy
 * can reach it later.
 */
package com.lorrilio.framework.boot.core.config;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;

/**
 * 定时任务线程池配置
 */
@Configuration
public class ScheduleConfig implements SchedulingConfigurer, DisposableBean {

    /**
     * Read as text and parsed when the pool is built, so a non-numeric value throws
     * NumberFormatException there; the default is 10.
     */
    @Value("${golden.scheduled.threadPoolSize:10}")
    private String poolSize;

    /** 定时任务线程池：容器关闭时关闭，其非守护线程不再留住 JVM */
    private ScheduledExecutorService executor;

    @Override
    public void configureTasks(ScheduledTaskRegistrar taskRegistrar) {
        executor = Executors.newScheduledThreadPool(Integer.parseInt(poolSize));
        taskRegistrar.setScheduler(executor);
    }

    @Override
    public void destroy() {
        // Null when configureTasks never ran.
        if (null != executor) {
            executor.shutdown();
        }
    }
}
