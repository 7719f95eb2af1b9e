/*
 * Holds the Redis connection settings in twelve independent fields: a mode string, a single host,
 * port and password, a database number, a master name, and three fixed cluster host and port
 * pairs. Nothing in the class links any field to redisMode or requires a particular combination.
 * Any field can be set or left null on its own. Consumers must decide which fields apply to which
 * mode and must check the boxed numeric fields for null.
 */
package com.zalvario.debugger.apps.common.config.bean.items;

import java.io.Serializable;

/**
 * redis服务信息
 *
 */
public class RedisInfo implements Serializable {
	private String redisMode;
	private String redisHost;
	/**
	 * The port and database fields are Integer, so an unset value is null, and unboxing one to int
	 * throws NullPointerException.
	 */
	private Integer redisPort;
	private String redisPass;
	private Integer redisDb;
	private String redisMaster;
	/**
	 * Exactly three host and port pairs are modeled. A fourth cluster node would need new fields
	 * and accessors, not just more configuration.
	 */
	private String redisClusterHost1;
	private Integer redisClusterPort1;
	private String redisClusterHost2;
	private Integer redisClusterPort2;
	private String redisClusterHost3;
	private Integer redisClusterPort3;

	public String getRedisMode() {
		return redisMode;
	}

	public void setRedisMode(String redisMode) {
		this.redisMode = redisMode;
	}

	public String getRedisHost() {
		return redisHost;
	}

	public void setRedisHost(String redisHost) {
		this.redisHost = redisHost;
	}

	public Integer getRedisPort() {
		return redisPort;
	}

	public void setRedisPort(Integer redisPort) {
		this.redisPort = redisPort;
	}

	public String getRedisPass() {
		return redisPass;
	}

	public void setRedisPass(String redisPass) {
		this.redisPass = redisPass;
	}

	public Integer getRedisDb() {
		return redisDb;
	}

	public void setRedisDb(Integer redisDb) {
		this.redisDb = redisDb;
	}

	public String getRedisMaster() {
		return redisMaster;
	}

	public void setRedisMaster(String redisMaster) {
		this.redisMaster = redisMaster;
	}

	public String getRedisClusterHost1() {
		return redisClusterHost1;
	}

	public void setRedisClusterHost1(String redisClusterHost1) {
		this.redisClusterHost1 = redisClusterHost1;
	}

	public Integer getRedisClusterPort1() {
		return redisClusterPort1;
	}

	public void setRedisClusterPort1(Integer redisClusterPort1) {
		this.redisClusterPort1 = redisClusterPort1;
	}

	public String getRedisClusterHost2() {
		return redisClusterHost2;
	}

	public void setRedisClusterHost2(String redisClusterHost2) {
		this.redisClusterHost2 = redisClusterHost2;
	}

	public Integer getRedisClusterPort2() {
		return redisClusterPort2;
	}

	public void setRedisClusterPort2(Integer redisClusterPort2) {
		this.redisClusterPort2 = redisClusterPort2;
	}

	public String getRedisClusterHost3() {
		return redisClusterHost3;
	}

	public void setRedisClusterHost3(String redisClusterHost3) {
		this.redisClusterHost3 = redisClusterHost3;
	}

	public Integer getRedisClusterPort3() {
		return redisClusterPort3;
	}

	public void setRedisClusterPort3(Integer redisClusterPort3) {
		this.redisClusterPort3 = redisClusterPort3;
	}
}
