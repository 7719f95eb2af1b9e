/*
 * Helpers for a Windows host, built on ServerTools: a drive-aware cd command, reading and
 * rewriting the servo-client jar name in servoclient.xml under the run path, deleting other
 * servo-client.* files, running PowerShell, turning tasklist output into WinProcess records, and
 * reading one value from wmic. changeStartUpJar, getCurRunJar and clearOldRunPack all use the
 * first \servo-client occurrence in that XML. The first renames the jar reference, the second
 * reads it back, and the third keeps only the file with that name.
 */
package com.zalvario.debugger.apps.common.utils.base;

import com.lorrilio.framework.boot.utils.exception.BaseException;
import com.lorrilio.framework.boot.utils.utils.StringUtil;
import com.lorrilio.framework.boot.utils.utils.files.FileUtil;
import com.zalvario.debugger.apps.common.utils.GdFilePath;
import com.zalvario.debugger.apps.common.utils.base.bean.WinProcess;
import com.zalvario.debugger.apps.common.utils.base.impl.ServerTools;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WindowsTools extends ServerTools {

	private static Logger log = LoggerFactory.getLogger(WindowsTools.class);

	/**
	 * Drops one leading slash or backslash, then switches drive before changing directory; e.g.
	 * /D:\app gives "D: & cd D:\app".
	 */
	public static String getCdCmd(String path) {
		if (path.startsWith("/") || path.startsWith("\\")) {
			path = path.substring(1, path.length());
		}
		return String.format("%s: & cd %s", StringUtil.substringBefore(path, ":"), path);
	}

	/**
	 * 将xml文件里的启动jar改为带rand后缀的包名
	 */
	public static void changeStartUpJar(String rand) throws IOException {
		File xmlfile = new File(GdFilePath.getRunPath(), "servoclient.xml");
		if (!xmlfile.exists()) {
			return;
		}
		byte[] buffer = FileUtil.readFile(xmlfile);
		String xml = new String(buffer, StandardCharsets.UTF_8);
		// Only the first occurrence of the marker is rewritten.
		String k = "\\servo-client";
		if (xml.indexOf(k) < 0) {
			return;
		}
		StringBuffer content = new StringBuffer();
		// t ends right after \servo-client. The text from there up to the next .jar, which is the
		// old suffix, is dropped and .<rand> is inserted. With rand xyz, \servo-client.abc.jar and
		// \servo-client.jar both become \servo-client.xyz.jar. If no .jar follows the marker,
		// substring(-1) throws StringIndexOutOfBoundsException.
		String t = xml.substring(0, xml.indexOf(k) + k.length());
		content.append(t);
		xml = xml.substring(t.length()); // 截取到.jar.
		xml = xml.substring(xml.indexOf(".jar"));
		content.append(".").append(rand).append(xml);
		xml = content.toString();
		FileUtil.saveFile(xmlfile.getPath(), xml.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * 获取当前正在运行的jar名字
	 */
	public static String getCurRunJar() {
		File xmlfile = new File(GdFilePath.getRunPath(), "servoclient.xml");
		if (!xmlfile.exists()) {
			return null;
		}
		try {
			byte[] buffer = FileUtil.readFile(xmlfile);
			String xml = new String(buffer, StandardCharsets.UTF_8);
			String k = "\\servo-client";
			if (xml.indexOf(k) < 0) {
				return null;
			}
			// The +1 skips the backslash, and the name runs up to the next '<'; e.g.
			// \servo-client.xyz.jar</x> gives servo-client.xyz.jar.
			xml = xml.substring(xml.indexOf(k) + 1);
			xml = xml.substring(0, xml.indexOf("<"));
			return xml;
		} catch (IOException e) {
			log.error(e.getMessage());
			return null;
		}
	}

	/**
	 * 清除老版本的运行包
	 */
	public static void clearOldRunPack() {
		// 当前运行jar名字
		String newname = getCurRunJar();
		// Without a current name to keep, nothing is deleted.
		if (null == newname) {
			return;
		}
		File root = new File(GdFilePath.getRunPath());
		File[] files = root.listFiles();
		for (File file : files) {
			String name = file.getName();
			if (name.equals(newname)) {
				continue;
			}
			// 只删除本名字的文件
			if (name.startsWith("servo-client.")) {
				file.delete();
			}
		}
	}

	/**
	 * 执行powershell命令
	 */
	public static String exePowershellCmd_DELETE(String cmd) {
		try {
			// Split on whitespace as Runtime.exec(String) does; stderr is discarded so it cannot fill up.
			Process p = new ProcessBuilder(("powershell.exe " + cmd).split("\\s+"))
					.redirectError(ProcessBuilder.Redirect.DISCARD).start();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
				String line;
				String output = "";
				while ((line = reader.readLine()) != null) {
					output += line; // ！！注意如果cmd指令带有回车，回车去除
				}
				// waitFor runs only after stdout has ended. Output lines are joined with no
				// separator.
				p.waitFor();
				return output;
			}
		} catch (IOException | InterruptedException e) {
			// Failures are passed on as BaseException with the message only.
			BaseException.throwException(e.getMessage());
			return null;
		}
	}

	/**
	 * 获取windows系统进程
	 */
	public static List<WinProcess> getProcess() {
		// Output is decoded as GB2312, and blank lines are dropped. results[0] is the header row
		// and results[1] the separator row, whose runs of '=' serve as column widths.
		ProcessBuilder pb = new ProcessBuilder("tasklist");
		try {
			Process p = pb.start();
			// The readers are closed and the process ended on every path, so no pipe handle stays open.
			try (BufferedReader out = new BufferedReader(
					new InputStreamReader(new BufferedInputStream(p.getInputStream()), Charset.forName("GB2312")));
					BufferedReader err = new BufferedReader(new InputStreamReader(new BufferedInputStream(p.getErrorStream())))) {

				String ostr;
				List<String> results = new ArrayList<>();
				while ((ostr = out.readLine()) != null) {
					if (StringUtil.isNull(ostr)) {
						continue;
					}
					results.add(ostr);
				}
				// With fewer than two lines, the first stderr line is thrown. If stderr is empty,
				// results.get(1) throws instead, and in both cases the outer catch returns null.
				if (results.isEmpty() || results.size() < 2) {// 不足2行，说明执行出错
					String estr;
					if ((estr = err.readLine()) != null) {
						BaseException.throwException("执行命令失败：{}", estr);
					}
				}
				List<String> heads = StringUtil.strToList(results.get(1), " ");

				List<WinProcess> list = new ArrayList<>();
				// Data rows start after the header and separator rows.
				for (int i = 2; i < results.size(); i++) {
					WinProcess item = parseProcessItem(results.get(i), heads);
					list.add(item);
				}
				return list;
			} finally {
				// destroy ends the child even when parsing threw.
				p.destroy();
			}
		} catch (Exception e) {
			// Every failure returns null rather than an empty list.
			log.error("获取系统进程失败：{}", e.getMessage());
			return null;
		}
	}

	/**
	 * Cuts a row at fixed widths. Each of the first four fields takes its separator width plus one
	 * space, and the rest is memory usage. With widths 5,4,7,2, the row "a.exe 1234 Console 1
	 * 120,456 K" gives name a.exe, pid 1234, session Console, session id 1 and memName "120,456
	 * K". parseInt throws on a non-numeric PID or session column.
	 */
	private static WinProcess parseProcessItem(String str, List<String> heads) {

		int len0 = heads.get(0).length();
		int len1 = heads.get(1).length();
		int len2 = heads.get(2).length();
		int len3 = heads.get(3).length();

		String str0 = str.substring(0, len0);
		str = str.substring(len0 + 1);

		String str1 = str.substring(0, len1);
		str = str.substring(len1 + 1);

		String str2 = str.substring(0, len2);
		str = str.substring(len2 + 1);

		String str3 = str.substring(0, len3);
		String str4 = str.substring(len3 + 1);

		WinProcess bean = new WinProcess();
		bean.setName(str0.trim());
		bean.setPid(Integer.parseInt(str1.trim()));
		bean.setSession(str2.trim());
		bean.setSessionId(Integer.parseInt(str3.trim()));
		String mem = str4.trim();
		bean.setMemName(mem);
		// The size is set only when the text contains a space, as in "120,456 K". Commas are
		// stripped, so memSize becomes 120456 in the unit tasklist printed.
		if (mem.indexOf(" ") > 0) {
			mem = mem.substring(0, mem.indexOf(" ")).trim();
			mem = mem.replaceAll(",", "");
			bean.setMemSize(Long.parseLong(mem));
		}
		return bean;
	}

	/**
	 * windows的wmic命令get类型 比如：获取信息： wmic process where name="StartUp.exe" get CommandLine/pid
	 * wmic cpu get numberofcores wmic process list brief
	 */
	public static String exeWmicGet(String type, String cols) {
		// Returns the first line after the column header, trimmed, which also removes the \r
		// before each \n; e.g. cpu with numberofcores returns the count line. It returns null when
		// the output is blank or has only a header.
		String result = exeCmd(String.format("wmic %s get %s", type, cols));
		if (StringUtil.isBlank(result)) {
			return null;
		}
		String[] split = result.trim().split("\\n");
		if (split.length < 2) {
			return null;
		}
		return split[1].trim();
	}

}
