/*
 * Base for pool-backed clients: execute borrows a Jedis from the pool, passes it to an
 * ExecuteTarget callback and returns it in a finally block however the callback ends. A
 * ClassNotFoundException or IOException from the callback is logged and becomes a null result.
 */
package com.lorrilio.framework.boot.core.cache.redis.client.sangle.base;

import com.lorrilio.framework.boot.core.cache.redis.client.base.BaseRedisClient;

import java.io.IOException;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.util.Pool;

public class BaseRedisPoolClient extends BaseRedisClient {	
	protected Pool<Jedis> jedisPool;
	
	protected void close(Jedis r) {
		// This null check lets execute's finally block run safely when getRedis found no pool.
		if (null == r) return;
    	r.close();  
    }
	
    protected Jedis getRedis() {
    	if (null == jedisPool) return null;
    	return jedisPool.getResource();
    }
    
    protected Object execute(ExecuteTarget target) {
    	Jedis jedis = getRedis();
    	try {
    		return target.run(jedis);
       	}catch (ClassNotFoundException e) {
    		log.error(e.getMessage());
    		return null;
    	}catch(IOException e){
    		log.error(e.getMessage());
    		return null;
    	}finally{
    		close(jedis);
    	}
    }
    
    protected interface ExecuteTarget{
    	public Object run(Jedis jedis) throws ClassNotFoundException, IOException;
    }
}
