package com.lorrilio.framework.boot.core.config;

import java.util.concurrent.Executors;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;

/**
 * 定时任务线程池配置
 */
@Configuration
public class ScheduleConfig implements SchedulingConfigurer {

    /**
     * Read as text and parsed in configureTasks, so a non-numeric value fails at startup. Defaults
     * to 10 threads.
     */
    @Value("${golden.scheduled.threadPoolSize:10}")
    private String poolSize;

    @Override
    public void configureTasks(ScheduledTaskRegistrar taskRegistrar) {
        // Replaces Spring's default single-threaded scheduler, so up to poolSize scheduled tasks
        // can run at once.
        taskRegistrar.setScheduler(Executors.newScheduledThreadPool(Integer.parseInt(poolSize)));
    }
}
