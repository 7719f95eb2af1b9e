/*
 * Plain mutable holder for a file's path, name, extension without the dot, size in bytes and
 * display size. No member derives one value from another, so whoever fills it must keep fileSize
 * and fileSizeName consistent.
 */
package com.zalvario.debugger.apps.common.utils.beans;

/**
 * 文件信息
 */
public class FileInfo {

	/** 文件路径 */
	private String path;
	/** 文件名 */
	private String name;
	/** 后缀名（不带点） */
	private String extName;
	/** 文件大小，单位：字节 */
	private long fileSize;
	/** 文件大小显示名，如：1.2M */
	private String fileSizeName;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getExtName() {
		return extName;
	}

	public void setExtName(String extName) {
		this.extName = extName;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public String getFileSizeName() {
		return fileSizeName;
	}

	public void setFileSizeName(String fileSizeName) {
		this.fileSizeName = fileSizeName;
	}
}
