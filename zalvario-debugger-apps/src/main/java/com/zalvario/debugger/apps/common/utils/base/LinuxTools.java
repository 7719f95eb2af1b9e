/*
 * Manages a Linux host by running shell commands through the inherited ServerTools.exeCmd and by
 * reading /proc. The chmod and chown helpers run formatted commands on a path. restartThisService
 * starts a thread that runs a restart script from the run path and then exits the JVM.
 * getFileOpenNum counts a process's open descriptors, and getFreeMemory adds MemFree, Buffers and
 * Cached from /proc/meminfo, returned in bytes.
 */
package com.zalvario.debugger.apps.common.utils.base;

import com.lorrilio.framework.boot.utils.utils.StringUtil;
import com.zalvario.debugger.apps.common.utils.GdFilePath;
import com.zalvario.debugger.apps.common.utils.base.impl.ServerTools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LinuxTools extends ServerTools {

    private static Logger log = LoggerFactory.getLogger(LinuxTools.class);

    public static void chmodRunAuth(String file) {
        ServerTools.exeCmd(String.format("chmod u+x %s", file));
    }

    /**
     * Owner and group get the same name, e.g. user app and path /x give chown -R app:app /x.
     */
    public static void chown(String fileName, String user) {
        String cmd = "chown -R %s:%s %s";
        cmd = String.format(cmd, user, user, fileName);
        ServerTools.exeCmd(cmd);
    }

    /**
     * reStart this sevice(自己进行重启服务)
     */
    public static void restartThisService() {
        String path = GdFilePath.getRunPath();
        new Thread(() -> {
            File shellfile = new File(path, ".restart.sh");
            String shell = shellfile.getPath();
            // The script is written only when absent, so an existing .restart.sh is reused
            // unchanged. It runs ./service.sh relative to the working directory, which exec sets
            // to the run path.
            if (!shellfile.exists()) {
                ServerTools.writeFile(shell, "./service.sh stop\n./service.sh start", false);
                LinuxTools.chmodRunAuth(shell);
            }
            // .start.log is also relative to that working directory.
            String cmd = String.format("%s/.restart.sh > .start.log", path);
            String[] arr = new String[]{"/bin/sh", "-c", cmd};
            log.info("开始启动服务[{}]...", cmd);
            try {
                // The child shell runs stop and then start, while this thread goes on to exit the
                // JVM.
                Runtime.getRuntime().exec(arr, null, new File(path));
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
            // The exit runs even when exec threw, so a failed launch still stops this process.
            System.exit(0);
        }).start();
    }

    /**
     * 获取某个进程的文件打开数量
     */
    public static int getFileOpenNum(String pid) {
        // A pid without a /proc entry gives 0 instead of running ls.
        String path = String.format("/proc/%s/fd", pid);
        if (!isFileExist(path)) {
            return 0;
        }
        String numStr = exeCmd(String.format("ls %s | wc -l", path));
        if (StringUtil.isBlank(numStr)) {
            return 0;
        }
        // Integer.parseInt does not trim, so output that carries spaces or a line break throws
        // NumberFormatException.
        return Integer.parseInt(numStr);
    }

    /**
     * 获取空闲物理内存
     * @return 单位字节
     */
    public static long getFreeMemory() {
        try {
            BufferedReader br = new BufferedReader(new FileReader("/proc/meminfo"));
            try {
                String line;
                long totalMem = 0;
                long freeMem = 0;
                long buffers = 0;
                long cached = 0;

                while ((line = br.readLine()) != null) {
                    if (line.startsWith("MemTotal:")) {
                        totalMem = parseMemValue(line);
                    }
                    else if (line.startsWith("MemFree:")) {
                        freeMem = parseMemValue(line);
                    }
                    else if (line.startsWith("Buffers:")) {
                        buffers = parseMemValue(line);
                    }
                    else if (line.startsWith("Cached:")) {
                        cached = parseMemValue(line);
                    }
                }
                // 可能的空闲内存 = 真正空闲 + 缓冲区 + 缓存
                return freeMem + buffers + cached;

            } finally {
                // The finally closes the reader whether parsing returned or threw.
                br.close();
            }
        } catch (Exception e) {
            // Any failure, such as an unreadable /proc/meminfo or a line that parses badly, is
            // logged and reported as 0 bytes.
            log.info("获取linux空闲内存失败：{}", e.getMessage());
            return 0;
        }
    }

    /**
     * Keeps every digit on the line and treats the number as kB; e.g. "MemFree:   2048 kB" gives
     * 2048 * 1024 = 2097152 bytes.
     */
    private static long parseMemValue(String line) {
        String value = line.replaceAll("[^0-9]", "");
        return Long.parseLong(value) * 1024; // 单位为KB，转换为字节
    }
}
