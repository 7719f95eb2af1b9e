package com.lorrilio.faas.run.config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationEnvironmentPreparedEvent;
import org.springframework.boot.context.event.ApplicationFailedEvent;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.boot.context.event.SpringApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.core.env.Environment;

/**
 * 平台替身（stand-in）：代替平台的服务配置日志。引导时（配置已读入、Spring 容器创建前）记下生效的服务配置，
 * 启动完成记 GUSEN-STARTED，启动失败记 GUSEN-STOP；调试控制台按这些日志判断平台的启动进度。
 */
public class GrsServerConfig implements ApplicationListener<SpringApplicationEvent> {

    private static final Logger log = LoggerFactory.getLogger(GrsServerConfig.class);

    @Override
    public void onApplicationEvent(SpringApplicationEvent event) {
        if (event instanceof ApplicationEnvironmentPreparedEvent) {
            Environment env = ((ApplicationEnvironmentPreparedEvent) event).getEnvironment();
            log.info("GrsServerConfig 系统[{}] 端口[{}] 数据库[{}] 调试推送地址[{}]",
                    env.getProperty("golden.debug.systemId"), env.getProperty("server.port"),
                    env.getProperty("spring.datasource.url"), env.getProperty("golden.debugger.websocket-server-url"));
        } else if (event instanceof ApplicationReadyEvent) {
            log.info("GUSEN-STARTED");
        } else if (event instanceof ApplicationFailedEvent) {
            log.error("GUSEN-STOP 启动失败：{}", ((ApplicationFailedEvent) event).getException().getMessage());
        }
    }

}
