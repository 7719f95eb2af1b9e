package com.lorrilio.faas.run;

import com.lorrilio.faas.run.config.GrsServerConfig;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.ImportResource;

/**
 * 平台替身（stand-in）：代替平台的启动类。扫描 com.lorrilio 下的平台与框架组件，并导入
 * spring/applicationContext-resource.xml（调试控制台安装时换成让平台扫描调试插件的版本）。
 */
@SpringBootApplication(scanBasePackages = "com.lorrilio")
@ImportResource("classpath:spring/applicationContext-resource.xml")
public class GusenApplication {

    public static void main(String[] args) {
        SpringApplication app = new SpringApplication(GusenApplication.class);
        app.addListeners(new GrsServerConfig());
        app.run(args);
    }

}
