/*
 * Holds the file service connection settings as four plain strings: a web URL, an IP, a user and a
 * password. They are stored and returned exactly as given, with no validation.
 */
package com.zalvario.debugger.apps.common.config.bean.items;

import java.io.Serializable;

/**
 * 文件服务信息
 *
 */
public class FileServiceInfo implements Serializable {
	/**
	 * web访问地址
	 */
	private String fsUrl;
	/**
	 * None of these fields has a default, so each is null until its setter runs.
	 */
	private String fsIp;
	private String fsUser;
	private String fsPass;

	public String getFsUrl() {
		return fsUrl;
	}

	public void setFsUrl(String fsUrl) {
		this.fsUrl = fsUrl;
	}

	public String getFsIp() {
		return fsIp;
	}

	public void setFsIp(String fsIp) {
		this.fsIp = fsIp;
	}

	public String getFsUser() {
		return fsUser;
	}

	public void setFsUser(String fsUser) {
		this.fsUser = fsUser;
	}

	public String getFsPass() {
		return fsPass;
	}

	public void setFsPass(String fsPass) {
		this.fsPass = fsPass;
	}
}
