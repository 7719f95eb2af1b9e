package com.lorrilio.framework.boot.utils.os;

/**
 * 当前运行的 Java 环境信息
 *
 */
public class JavaRuntimeInfo {

    /**
     * Java 主目录（java.home）
     */
    public String getHomeDir() {
        return System.getProperty("java.home");
    }
}
