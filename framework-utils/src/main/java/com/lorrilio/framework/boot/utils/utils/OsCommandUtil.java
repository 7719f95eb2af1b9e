/*
 * Runs one shell command line in a given directory and returns its combined output as text.
 */
package com.lorrilio.framework.boot.utils.utils;

import com.lorrilio.framework.boot.utils.os.OsInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * 执行操作系统命令
 *
 */
public class OsCommandUtil {

    /**
     * 在目录 dir 下通过 shell（Windows 为 cmd /c，其它为 sh -c）执行命令，等待结束，
     * 返回标准输出和错误输出合并后的文本（系统默认编码）；无法执行或被中断时返回 null
     */
    public static String execute(String cmd, File dir) {
        String[] command = new OsInfo().isWindows() ? new String[] { "cmd", "/c", cmd } : new String[] { "sh", "-c", cmd };
        try {
            // Merging stderr into stdout leaves one stream to read, so the child cannot block on a
            // full, unread error pipe.
            Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
            byte[] output;
            try (InputStream in = process.getInputStream()) {
                // The output is read to the end before waitFor, because a child that fills an
                // unread pipe waits forever.
                output = in.readAllBytes();
            }
            // The exit code is not checked, so a failing command still returns its output.
            process.waitFor();
            // Decoded with the platform default charset.
            return new String(output);
        } catch (IOException e) {
            return null;
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see the interruption.
            Thread.currentThread().interrupt();
            return null;
        }
    }
}
