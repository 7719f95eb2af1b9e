/*
 * Starts a small Spring context with scheduling turned on and ScheduleConfig registered, then
 * checks the core pool size that ScheduleConfig gives the task scheduler. The size is the property
 * value when it is set and 10 when it is absent; a value that is not a number makes startup fail.
 */
package com.lorrilio.framework.boot.core.config;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.concurrent.ConcurrentTaskScheduler;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;

class ScheduleConfigTest {

    /**
     * Each run builds a fresh context, so property values from one run do not carry into the next.
     */
    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withUserConfiguration(Scheduling.class, ScheduleConfig.class);

    @Configuration
    @EnableScheduling
    static class Scheduling {
    }

    @Test
    void poolSizeComesFromPropertyWithDefaultTen() {
        runner.withPropertyValues("golden.scheduled.threadPoolSize=3")
                .run(ctx -> assertThat(poolSize(ctx.getBean(ScheduleConfig.class))).isEqualTo(3));
        runner.run(ctx -> assertThat(poolSize(ctx.getBean(ScheduleConfig.class))).isEqualTo(10));
    }

    @Test
    void nonNumericPoolSizeFailsStartup() {
        // The failure is reported on the context itself, so the value is parsed while the context
        // starts, not later when tasks are configured.
        runner.withPropertyValues("golden.scheduled.threadPoolSize=ten")
                .run(ctx -> assertThat(ctx).getFailure().isInstanceOf(NumberFormatException.class));
    }

    private static int poolSize(ScheduleConfig config) {
        ScheduledTaskRegistrar registrar = new ScheduledTaskRegistrar();
        // A fresh registrar is used so that the scheduler the config installs can be inspected
        // apart from the context's own registrar.
        config.configureTasks(registrar);
        // The casts expect a ConcurrentTaskScheduler wrapping a ScheduledThreadPoolExecutor; any
        // other setup fails the test with ClassCastException.
        ScheduledThreadPoolExecutor executor = (ScheduledThreadPoolExecutor) ((ConcurrentTaskScheduler) registrar
                .getScheduler()).getConcurrentExecutor();
        // Shutting down stops the executor's threads, and the core pool size can still be read
        // afterwards.
        executor.shutdown();
        return executor.getCorePoolSize();
    }
}
