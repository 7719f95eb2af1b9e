package com.lorrilio.framework.boot.utils.utils;

import com.lorrilio.framework.boot.utils.os.OsInfo;

import java.io.File;

/**
 * 运行环境信息
 *
 */
public class RunEnvironment {

    /**
     * 当前运行的 JDK 的 jar 命令路径：先找 java.home/bin，再找其上级目录的 bin（JDK 8 的 java.home 为 jre 目录），
     * 都没有时返回 "jar"（由 PATH 查找）；路径含空格时加双引号，以便放入命令行
     */
    public static String getJarCmdPath() {
        String name = new OsInfo().isWindows() ? "jar.exe" : "jar";
        File home = new File(System.getProperty("java.home"));
        for (File dir : new File[] { home, home.getParentFile() }) {
            File jar = new File(dir, "bin/" + name);
            if (null != dir && jar.isFile()) {
                return jar.getPath().contains(" ") ? "\"" + jar.getPath() + "\"" : jar.getPath();
            }
        }
        return "jar";
    }
}
