package com.lorrilio.faas.core.common.utils;

/**
 * 平台替身（stand-in）：代替平台的路径工具
 */
public class GdFilePath {

    /**
     * 平台运行目录：即安装目录（service.sh 在此目录启动平台），调试覆盖文件在其 files/ 下
     */
    public static String getRunPath() {
        return System.getProperty("user.dir");
    }

}
