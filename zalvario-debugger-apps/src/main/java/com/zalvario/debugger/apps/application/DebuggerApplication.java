/*
 * Starts the debugger console as a Spring Boot application that scans com.zalvario.debugger.apps,
 * and leaves the startup itself to the run method inherited from BaseApplication.
 */
package com.zalvario.debugger.apps.application;

import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 调试控制台启动类，运行目录取系统属性debugger.run-path（未设置时为工作目录）
 */
@SpringBootApplication(scanBasePackages = "com.zalvario.debugger.apps")
public class DebuggerApplication extends BaseApplication
{
    public static void main(String[] args)
    {
        run(DebuggerApplication.class, args) ;
    }
}
