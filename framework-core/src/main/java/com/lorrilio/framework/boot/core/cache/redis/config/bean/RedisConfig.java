/*
 * Spring component that holds Redis connection and pool-eviction settings bound from
 * golden.redis.* properties, each with a default for when the property is absent. It carries
 * addresses for three cluster nodes, a sentinel master name and a single host, with mode
 * defaulting to single. Which of these apply is left to whoever reads the bean. Setters let values
 * be replaced after binding.
 */
package com.lorrilio.framework.boot.core.cache.redis.config.bean;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class RedisConfig {

	/**
	 * Each cluster host defaults to empty while its port defaults to 6379, so a port always has a
	 * value even when no host is set.
	 */
	@Value("${golden.redis.cluster.host1:}")
	private String clusterHost1;
	@Value("${golden.redis.cluster.port1:6379}")
	private Integer clusterPort1;

	@Value("${golden.redis.cluster.host2:}")
	private String clusterHost2;
	@Value("${golden.redis.cluster.port2:6379}")
	private Integer clusterPort2;
	
	@Value("${golden.redis.cluster.host3:}")
	private String clusterHost3;
	@Value("${golden.redis.cluster.port3:6379}")
	private Integer clusterPort3;
	
	/**
	 * The sentinel master name has no default beyond empty; it sits alongside the cluster and
	 * single-host settings.
	 */
	@Value("${golden.redis.sentinel.master:}")
	private String sentinelMaster;
	
	@Value("${golden.redis.host:}")
	private String host;
	@Value("${golden.redis.port:6379}")
	private Integer port;
	@Value("${golden.redis.mode:single}")
	private String mode = "single";
	@Value("${golden.redis.timeout:2000}")
	private Integer timeout;
    @Value("${golden.redis.pass:}")  
    private String pass;
    @Value("${golden.redis.maxIdle:6}")
    private Integer maxIdle;
	@Value("${golden.redis.minEvictableIdleTimeMillis:300000}")
	private Integer minEvictableIdleTimeMillis; /** 对象空闲多久后逐出(毫秒) */
	@Value("${golden.redis.numTestsPerEvictionRun:3}")
	private Integer numTestsPerEvictionRun; /** 每次逐出检查时 逐出的最大数目 如果为负数就是 : 1/abs(n), 默认3*/
	@Value("${golden.redis.timeBetweenEvictionRunsMillis:60000}")
	private Integer timeBetweenEvictionRunsMillis; /** 逐出扫描的时间间隔(毫秒) 如果为负数,则不运行逐出线程*/
	
	/**
	 * The database index is read as a number, so a non-numeric property value fails binding at
	 * startup.
	 */
	@Value("${golden.redis.database:0}")
	private Integer database; /** 默认0实例 */

	/**
	 * The accessors below store and return values as given, with no validation or conversion.
	 */
	public String getSentinelMaster() {
		return sentinelMaster;
	}

	public void setSentinelMaster(String sentinelMaster) {
		this.sentinelMaster = sentinelMaster;
	}

	public String getClusterHost1() {
		return clusterHost1;
	}


	public void setClusterHost1(String clusterHost1) {
		this.clusterHost1 = clusterHost1;
	}


	public Integer getClusterPort1() {
		return clusterPort1;
	}


	public void setClusterPort1(Integer clusterPort1) {
		this.clusterPort1 = clusterPort1;
	}


	public String getClusterHost2() {
		return clusterHost2;
	}


	public void setClusterHost2(String clusterHost2) {
		this.clusterHost2 = clusterHost2;
	}


	public Integer getClusterPort2() {
		return clusterPort2;
	}


	public void setClusterPort2(Integer clusterPort2) {
		this.clusterPort2 = clusterPort2;
	}


	public String getClusterHost3() {
		return clusterHost3;
	}


	public void setClusterHost3(String clusterHost3) {
		this.clusterHost3 = clusterHost3;
	}


	public Integer getClusterPort3() {
		return clusterPort3;
	}


	public void setClusterPort3(Integer clusterPort3) {
		this.clusterPort3 = clusterPort3;
	}


	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public Integer getPort() {
		return port;
	}

	public void setPort(Integer port) {
		this.port = port;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public Integer getTimeout() {
		return timeout;
	}

	public void setTimeout(Integer timeout) {
		this.timeout = timeout;
	}

	public String getPass() {
		return pass;
	}

	public void setPass(String pass) {
		this.pass = pass;
	}

	public Integer getMaxIdle() {
		return maxIdle;
	}

	public void setMaxIdle(Integer maxIdle) {
		this.maxIdle = maxIdle;
	}

	public Integer getMinEvictableIdleTimeMillis() {
		return minEvictableIdleTimeMillis;
	}

	public void setMinEvictableIdleTimeMillis(Integer minEvictableIdleTimeMillis) {
		this.minEvictableIdleTimeMillis = minEvictableIdleTimeMillis;
	}

	public Integer getNumTestsPerEvictionRun() {
		return numTestsPerEvictionRun;
	}

	public void setNumTestsPerEvictionRun(Integer numTestsPerEvictionRun) {
		this.numTestsPerEvictionRun = numTestsPerEvictionRun;
	}

	public Integer getTimeBetweenEvictionRunsMillis() {
		return timeBetweenEvictionRunsMillis;
	}

	public void setTimeBetweenEvictionRunsMillis(Integer timeBetweenEvictionRunsMillis) {
		this.timeBetweenEvictionRunsMillis = timeBetweenEvictionRunsMillis;
	}

	public Integer getDatabase() {
		return database;
	} 
	
	public void setDatabase(Integer database) {
		this.database = database;
	}  
}
