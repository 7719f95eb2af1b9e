/*
 * Holds one event-log entry with no checks or logic: a sequence number, a status code, the text, a
 * status or error message, a start time and a duration in milliseconds.
 */
package com.zalvario.debugger.apps.apps.work.logs.bean;

import java.util.Date;

/**
 * 事件日志条目
 */
public class LogItem {

	/** 序号 */
	private int pkid;
	/** 状态：1-正在进行，2-已结束，100-已完成，0-出错 */
	private Integer status;
	/** 日志内容 */
	private String logText;
	/** 状态说明或错误信息 */
	private String errMsg;
	/** 开始时间，结束后置空 */
	private Date createTime;
	/** 耗时，单位：毫秒 */
	private long runTime;

	public int getPkid() {
		return pkid;
	}

	public void setPkid(int pkid) {
		this.pkid = pkid;
	}

	/**
	 * status is a boxed Integer, so an entry whose status was never set returns null here, while
	 * the primitive pkid and runTime default to 0.
	 */
	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public String getLogText() {
		return logText;
	}

	public void setLogText(String logText) {
		this.logText = logText;
	}

	public String getErrMsg() {
		return errMsg;
	}

	public void setErrMsg(String errMsg) {
		this.errMsg = errMsg;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public long getRunTime() {
		return runTime;
	}

	public void setRunTime(long runTime) {
		this.runTime = runTime;
	}
}
