/*
 * Facade that picks a single-node pool backend or a cluster backend at construction and forwards
 * base key commands to it. The public string and object fields expose typed command sets built on
 * the same pool or cluster. Single-key methods return a neutral value (false, or null for ttl)
 * without calling the backend when StringUtil.isNull rejects the key. rename, renameNx, publish
 * and subscribe forward their arguments unchecked. The enabled flag records whether a non-null
 * pool or cluster was passed in, and its setter can override it.
 */
package com.lorrilio.framework.boot.core.cache.redis.comps;

import com.lorrilio.framework.boot.core.cache.redis.client.RedisCommand;
import com.lorrilio.framework.boot.core.cache.redis.client.RedisObjectCommand;
import com.lorrilio.framework.boot.core.cache.redis.client.RedisStringCommand;
import com.lorrilio.framework.boot.core.cache.redis.client.cluster.RedisClusterClient;
import com.lorrilio.framework.boot.core.cache.redis.client.cluster.RedisClusterObjectClient;
import com.lorrilio.framework.boot.core.cache.redis.client.cluster.RedisClusterStringClient;
import com.lorrilio.framework.boot.core.cache.redis.client.sangle.RedisPoolClient;
import com.lorrilio.framework.boot.core.cache.redis.client.sangle.RedisPoolObjectClient;
import com.lorrilio.framework.boot.core.cache.redis.client.sangle.RedisPoolStringClient;
import com.lorrilio.framework.boot.utils.utils.StringUtil;

import java.util.Date;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPubSub;
import redis.clients.jedis.commands.JedisCommands;
import redis.clients.jedis.util.Pool;

public class RedisClient implements RedisCommand {
	/**
	 * This is the backend for base commands only; string and object hold their own clients built
	 * from the same pool or cluster.
	 */
	private RedisCommand client;
	
	public RedisStringCommand string;
	public RedisObjectCommand object;
	
	private boolean isEnabldRedis;

	public RedisClient(Pool<Jedis> jedisPool) {
		// The backends below are built even when the argument is null, so this flag is the only
		// record that no connection source was given.
		this.isEnabldRedis = null != jedisPool;
		
		client = new RedisPoolClient(jedisPool);
		
		string = new RedisPoolStringClient(jedisPool);
		object = new RedisPoolObjectClient(jedisPool);
	}	
	
	public RedisClient(JedisCluster cluster) {
		this.isEnabldRedis = null != cluster;
		
		client = new RedisClusterClient(cluster);
		
		string = new RedisClusterStringClient(cluster);
		object = new RedisClusterObjectClient(cluster);
	}

	///////////////////////////////////////基础方法区/////////////////////////////////////////////////
	
	@Override
	public JedisCommands redis() {
		return this.client.redis();
	}
	
	@Override
	public long del(String... keys) {
		// A null or empty varargs array returns 0 with no server call, for example del() or
		// del((String[]) null).
		if (keys == null || keys.length == 0) return 0;
		return this.client.del(keys);
	}	
	
	@Override
	public boolean exists(String key) {  
		if (StringUtil.isNull(key)) return false;
		return this.client.exists(key);
    }  
	
	@Override
	public boolean expire(String key, int time) {
		if (StringUtil.isNull(key)) return false;
        return this.client.expire(key, time);  
    }  
	
	@Override
	public boolean expireAt(String key, Date date) {
		if (StringUtil.isNull(key)) return false;
        return this.client.expireAt(key, date);
    }  
	
	@Override
	public Long ttl(String key) {
		// Null here, rather than a number, shows that the key was rejected locally and never sent.
		if (StringUtil.isNull(key)) return null;
        return this.client.ttl(key);  
    }  
	
	@Override
	public boolean persist(String key) {
		if (StringUtil.isNull(key)) return false;
		return this.client.persist(key);
    }  
	
	@Override
	public String rename(String oldKey, String newKey) {
		return this.client.rename(oldKey, newKey);
	}
	
	@Override
	public long renameNx(String oldKey, String newKey) {
		return this.client.renameNx(oldKey, newKey);
	}
	
	/**
	 * This returns the construction result unless setEnabldRedis changed it. Nothing in this class
	 * reads it before issuing commands.
	 */
	public boolean isEnabldRedis() {
    	return isEnabldRedis;
    }

	public void setEnabldRedis(boolean isEnabldRedis) {
		this.isEnabldRedis = isEnabldRedis;
	}

	@Override
	public int publish(String channel, String message) {
		return this.client.publish(channel, message);
	}

	@Override
	public void subscribe(JedisPubSub jedisPubSub, String... channels) {
		this.client.subscribe(jedisPubSub, channels);
	}
}
