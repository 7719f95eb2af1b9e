/*
 * Static host helpers: detect Windows from the os.name property, run a shell command and collect
 * its merged output, ask the OS for an unused TCP port, and read or write UTF-8 text files.
 * Command, port and write failures go to BaseException.throwException with the cause message. The
 * line reader does not use that helper: it returns null when the file is missing or cannot be
 * read.
 */
package com.zalvario.debugger.apps.common.utils.base.impl;

import com.lorrilio.framework.boot.utils.exception.BaseException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * 服务器操作工具（LinuxTools、WindowsTools的基类）
 */
public class ServerTools {

	public static boolean isWindows() {
		// Lower-casing first means any os.name that starts with "windows" in any letter case
		// counts. Every other name is treated as non-Windows, so exeCmd runs it through /bin/sh.
		return System.getProperty("os.name").toLowerCase().startsWith("windows");
	}

	/**
	 * 执行命令并返回输出（标准输出与错误输出合并，各行以\n连接，末尾不带换行）<br/>
	 * 命令经由shell执行（windows为cmd /c，其他为/bin/sh -c），因此可以使用管道与重定向
	 * @param cmd 命令
	 * @return 输出内容
	 */
	public static String exeCmd(String cmd) {
		String[] arr = isWindows() ? new String[]{"cmd", "/c", cmd} : new String[]{"/bin/sh", "-c", cmd};
		try {
			// Standard error is merged into standard output, so one reader drains both streams.
			// The output is read to the end before waitFor, so the child cannot block on a full
			// pipe while this thread waits for it.
			Process p = new ProcessBuilder(arr).redirectErrorStream(true).start();
			List<String> lines = new ArrayList<>();
			// Decodes with the platform default charset, unlike the file helpers below, which
			// always use UTF-8.
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream(), Charset.defaultCharset()))) {
				String line;
				while ((line = reader.readLine()) != null) {
					lines.add(line);
				}
			}
			p.waitFor();
			return String.join("\n", lines);
		} catch (IOException | InterruptedException e) {
			BaseException.throwException("执行命令失败：{}", e.getMessage());
			return null;
		}
	}

	/**
	 * 获取一个本机空闲端口
	 */
	public static int getFreePort() {
		// Port 0 asks the OS for any free port. The socket closes on return, so the port is only
		// known to be free at that moment, and the caller has to bind it itself.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		} catch (IOException e) {
			BaseException.throwException("获取空闲端口失败：{}", e.getMessage());
			return 0;
		}
	}

	public static boolean isFileExist(String file) {
		return new File(file).exists();
	}

	/**
	 * 按行读取文本文件（UTF-8）
	 * @param file 文件
	 * @param start 开始行号，从1开始，null表示从第1行开始
	 * @param count 最多读取的行数，null表示读到文件末尾
	 * @return 读取到的行，文件不存在或读取失败时返回null
	 */
	public static List<String> readFileLine(String file, Integer start, Integer count) {
		File f = new File(file);
		if (!f.exists()) {
			return null;
		}
		// Lines are numbered from 1 and skipped while their number is below from. A null, zero or
		// negative start therefore skips nothing.
		int from = null == start ? 1 : start;
		List<String> lines = new ArrayList<>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8))) {
			String line;
			int no = 0;
			while ((line = reader.readLine()) != null) {
				no++;
				if (no < from) {
					continue;
				}
				if (null != count && lines.size() >= count) {
					break;
				}
				lines.add(line);
			}
		} catch (IOException e) {
			return null;
		}
		return lines;
	}

	/**
	 * 写入文本文件（UTF-8）
	 * @param file 文件
	 * @param content 内容
	 * @param append true-追加到末尾，false-覆盖
	 */
	public static void writeFile(String file, String content, boolean append) {
		// With append false, FileOutputStream truncates an existing file. In both modes a missing
		// file is created.
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(file, append), StandardCharsets.UTF_8)) {
			writer.write(content);
		} catch (IOException e) {
			BaseException.throwException("写入文件[{}]失败：{}", file, e.getMessage());
		}
	}
}
