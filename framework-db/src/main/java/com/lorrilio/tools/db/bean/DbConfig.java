/*
 * Plain serializable holder of connection settings. Setters store values as given and getters
 * return them, with no checks.
 */
package com.lorrilio.tools.db.bean;

import java.io.Serializable;

/**
 * 数据库连接配置；控制台把它保存在工程文件中，所以可序列化。
 */
public class DbConfig implements Serializable {
	/**
	 * Fixed so that saved project files still deserialize after compatible changes to the class.
	 */
	private static final long serialVersionUID = 1L;

	/** 数据库类型：1 MYSQL、2 ORACLE、3 SQLSERVER、4 DM、5 POSTGRESQL、6 GAUSS、7 SHENTONG，见DbUtil.getDBDialect **/
	private Integer dbType;

	/** JDBC驱动类名 **/
	private String device;

	/**
	 * Full JDBC URL; the test support builds it from ip and name through DbUtil.getDbUrl.
	 */
	private String url;

	private String userName;

	private String pass;

	/** 数据库名称 **/
	private String name;

	private String ip;

	/**
	 * Kept as text, like ip, so a missing port is simply null.
	 */
	private String port;

	/** 实例名或服务名 **/
	private String instName;

	public Integer getDbType() {
		return dbType;
	}

	public void setDbType(Integer dbType) {
		this.dbType = dbType;
	}

	public String getDevice() {
		return device;
	}

	public void setDevice(String device) {
		this.device = device;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPass() {
		return pass;
	}

	public void setPass(String pass) {
		this.pass = pass;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getInstName() {
		return instName;
	}

	public void setInstName(String instName) {
		this.instName = instName;
	}
}
