/*
 * Reads os.name once when created and answers whether it names Windows or Linux.
 */
package com.lorrilio.framework.boot.utils.os;

/**
 * 操作系统信息（取自 os.name）
 *
 */
public class OsInfo {
    /**
     * A missing property gives an empty string, so both checks return false; lower-casing makes
     * them case-insensitive.
     */
    private final String osName = System.getProperty("os.name", "").toLowerCase();

    public boolean isWindows() {
        return osName.startsWith("windows");
    }

    public boolean isLinux() {
        return osName.contains("linux");
    }
}
