/*
 * Builds directory path strings under the web application's real path by joining fixed segments
 * with forward slashes, and lists the files in its logs folder. Each getter builds on another: run
 * path, then files, then temp, then export or upload; and run path, then webresources, then
 * upload. The getters only compose strings and create no directories. getLogFiles reads the logs
 * directory on each call and returns FileInfo records sorted with .log files first.
 */
package com.zalvario.debugger.apps.common.utils;

import cn.hutool.core.io.FileUtil;

import com.lorrilio.framework.boot.utils.utils.StringUtil;
import com.lorrilio.framework.boot.webs.utils.HttpUtils;
import com.zalvario.debugger.apps.common.utils.beans.FileInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GdFilePath {

	public static final String TEMP_PATH = "temp";
	public static final String UPLOAD_PATH = "upload";

	public static final String WEBS_PATH = "webresources";
	public static final String UPFILE_PATH = "files";
	public static final String EXPORT_PATH = "export";



	public static String getRunPath() {
		return HttpUtils.getWebAppRealPath();
	}

	public static String getWebDocPath() {
		String root = getRunPath();
		return String.format("%s/%s", root,WEBS_PATH);
	}

	public static String getWebUploadPath() {
		String root = getWebDocPath();
		return String.format("%s/%s", root,UPLOAD_PATH);
	}

	public static String getFilePath() {
		String root = getRunPath();
		return String.format("%s/%s", root,UPFILE_PATH);
	}

	public static String getTempPath() {
		String root = getFilePath();
		return String.format("%s/%s", root,TEMP_PATH);
	}

	/**
	 * Each call yields a new subfolder name from StringUtil.GUID(), e.g. <run>/files/temp/<guid>,
	 * so repeated calls never share a folder name.
	 */
	public static String getRandTempPath() {
		String temp = getTempPath();
		return String.format("%s/%s", temp, StringUtil.GUID());
	}

	public static String getFileUploadPath() {
		String root = getFilePath();
		return String.format("%s/%s", root,UPLOAD_PATH);
	}

	/**
	 * Export sits inside temp, giving <run>/files/temp/export, not beside files/upload.
	 */
	public static String getFileExportPath() {
		String root = getTempPath();
		return String.format("%s/%s", root,EXPORT_PATH);
	}

	public static String getFileUploadTempPath() {
		String root = getTempPath();
		return String.format("%s/%s", root,UPLOAD_PATH);
	}


	public static List<FileInfo> getLogFiles() {
		String root = getRunPath();
		String logPath = String.format("%s/logs", root);
		File dir = new File(logPath);
		List<FileInfo> files = new ArrayList<>();
		// listFiles returns null when logs is missing or is not a directory; that case yields an
		// empty list instead of an exception.
		File[] fs = dir.listFiles();
		if (null == fs) {
			return files;
		}
		for (File file : dir.listFiles()) {
			FileInfo finfo = new FileInfo();
			finfo.setPath(file.getPath());
			finfo.setName(file.getName());
			finfo.setExtName(FileUtil.extName(file));
			finfo.setFileSize(file.length());
			finfo.setFileSizeName(StringUtil.byteToSize(finfo.getFileSize()));
			files.add(finfo);
		}
		// Puts .log files first, and otherwise sorts names in descending order. For example, b.txt
		// and c.gz compare by name, so c.gz comes first; app.log beats both; app2.log precedes
		// app.log.
		files.sort((item1, item2) -> {
			String extName1 = item1.getExtName();
			String extName2 = item2.getExtName();
			if (StringUtil.equals(extName1, extName2)) {//相同后缀对比文件名
				return item2.getName().compareTo(item1.getName());
			}
			if (StringUtil.equals("log", item1.getExtName())) {
				return -1;
			}
			if (StringUtil.equals("log", item2.getExtName())) {
				return 1;
			}
			return item2.getName().compareTo(item1.getName());
		});
		return files;
	}

}
