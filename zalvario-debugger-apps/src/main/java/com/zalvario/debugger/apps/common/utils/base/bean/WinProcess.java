/*
 * Holds one row of a Windows process listing through plain accessors: image name, process id,
 * session name and number, and memory use both as the listed text and as a number in K.
 */
package com.zalvario.debugger.apps.common.utils.base.bean;

/**
 * windows进程（tasklist输出的一行）
 */
public class WinProcess {

	/** 映像名称 */
	private String name;
	/** 进程ID */
	private int pid;
	/** 会话名 */
	private String session;
	/** 会话编号 */
	private int sessionId;
	/** 内存使用（原文，如：12,345 K） */
	private String memName;
	/** 内存使用数值，单位：K */
	private long memSize;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getPid() {
		return pid;
	}

	public void setPid(int pid) {
		this.pid = pid;
	}

	public String getSession() {
		return session;
	}

	public void setSession(String session) {
		this.session = session;
	}

	public int getSessionId() {
		return sessionId;
	}

	public void setSessionId(int sessionId) {
		this.sessionId = sessionId;
	}

	public String getMemName() {
		return memName;
	}

	public void setMemName(String memName) {
		this.memName = memName;
	}

	/**
	 * Numeric form of memName in K. Going by the field comments, a memName of 12,345 K corresponds
	 * to 12345 here.
	 */
	public long getMemSize() {
		return memSize;
	}

	public void setMemSize(long memSize) {
		this.memSize = memSize;
	}
}
