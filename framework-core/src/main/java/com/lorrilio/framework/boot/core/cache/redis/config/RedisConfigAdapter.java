/*
 * Builds the Spring bean "redisClient" from the injected RedisConfig by choosing a standalone
 * pool, a cluster or a sentinel pool according to the configured mode. All three builders start
 * from the same pool settings. Each checks its required addresses first, and if they are missing
 * it logs an error and returns null, which is still wrapped in a RedisClient. The bean method then
 * asks the client whether Redis is enabled and logs the mode in use.
 */
package com.lorrilio.framework.boot.core.cache.redis.config;

import com.lorrilio.framework.boot.core.cache.redis.comps.RedisClient;
import com.lorrilio.framework.boot.core.cache.redis.config.bean.RedisConfig;
import com.lorrilio.framework.boot.core.components.BaseBusiness;
import com.lorrilio.framework.boot.utils.utils.StringUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.JedisSentinelPool;
import redis.clients.jedis.util.Pool;

@Configuration
public class RedisConfigAdapter extends BaseBusiness {

    @Autowired
    private RedisConfig config;

    /**
     * Copies the idle and eviction settings from the config and turns on validation when a
     * connection is borrowed, when it is returned and while it sits idle. The timing values are
     * objects read with intValue, so a missing setting throws here.
     */
    private JedisPoolConfig getJedisPoolConfig() {
        JedisPoolConfig pool = new JedisPoolConfig();
        pool.setMaxIdle(config.getMaxIdle());
        pool.setMinEvictableIdleTimeMillis(config.getMinEvictableIdleTimeMillis().intValue());
        pool.setNumTestsPerEvictionRun(config.getNumTestsPerEvictionRun());
        pool.setTimeBetweenEvictionRunsMillis(config.getTimeBetweenEvictionRunsMillis().intValue());
        pool.setTestOnReturn(true);
        pool.setTestOnBorrow(true);
        pool.setTestWhileIdle(true);
        return pool;
    }

    /**
     * 单机模式——Redis连接池
     */
    private JedisPool getJedisPool() {
        JedisPoolConfig poolconfig = this.getJedisPoolConfig();
        // Without a host no pool is built, and the null result reaches the RedisClient constructor
        // in getRedisClient.
        if (StringUtil.isNull(config.getHost())) {
            log.error("REDIS[单机模式]配置错误：服务地址未配置，REIDS服务未生效");
            return null;
        }
        return new JedisPool(poolconfig, config.getHost(), config.getPort(), config.getTimeout(), config.getPass(),
                config.getDatabase());
    }

    /**
     * 集群模式——REDIS连接池
     */
    private JedisCluster getJedisCluster() {
        JedisPoolConfig poolconfig = this.getJedisPoolConfig();
        Set<HostAndPort> sets = new HashSet<HostAndPort>();
        // Only the first cluster address is required. The second and third nodes are added only
        // when their hosts are set.
        if (StringUtil.isNull(config.getClusterHost1())) {
            log.error("REDIS[集群模式]配置错误：服务地址未配置");
            return null;
        }
        // 集群Ha1
        if (StringUtil.isNotNull(config.getClusterHost1())) {
            HostAndPort hap = new HostAndPort(config.getClusterHost1(), config.getClusterPort1());
            sets.add(hap);
        }
        // 集群Ha2
        if (StringUtil.isNotNull(config.getClusterHost2())) {
            HostAndPort hap = new HostAndPort(config.getClusterHost2(), config.getClusterPort2());
            sets.add(hap);
        }
        // 集群Ha3
        if (StringUtil.isNotNull(config.getClusterHost3())) {
            HostAndPort hap = new HostAndPort(config.getClusterHost3(), config.getClusterPort3());
            sets.add(hap);
        }
        // Cluster connections here take no database index, so a nonzero value only produces a
        // warning and is otherwise ignored.
        if (0 != config.getDatabase().intValue()) {
            log.warn("请注意：当前REDIS连接方式为集群方式不支持数据库选择");
        }
        // With a password, the timeout serves as both the connection timeout and the socket
        // timeout, and at most 5 attempts are allowed. Without a password, the shorter constructor
        // takes the timeout alone.
        if (StringUtil.isNotNull(config.getPass())) { return new JedisCluster(sets, config.getTimeout().intValue(), config.getTimeout()
                .intValue(), 5, config.getPass(), poolconfig); }
        return new JedisCluster(sets, config.getTimeout().intValue(), poolconfig);
    }

    /**
     * 哨兵模式连接池
     */
    private Pool<Jedis> getJedisSentinel() {
        // This local name shadows the injected field, so the field is reached through this.config
        // in the rest of the method.
        JedisPoolConfig config = this.getJedisPoolConfig();
        String host = this.config.getHost();
        if (StringUtil.isNull(host)) {
            log.error("REDIS[哨兵模式]配置错误：服务地址未配置，REIDS服务未生效");
            return null;
        }
        String masterName = this.config.getSentinelMaster();
        if (StringUtil.isNull(masterName)) {
            log.error("REDIS[哨兵模式]配置错误：主库名称[MasterName]未配置，REIDS服务未生效");
            return null;
        }
        Set<String> sentinels = new HashSet<String>();
        // A comma after the first character marks several sentinel addresses. For example,
        // "a:26379,b:26379" is passed to strToList and each element is added. Otherwise the whole
        // string becomes the single entry.
        if (host.indexOf(",") > 0) {
            List<String> ls = StringUtil.strToList(host);
            for (String h : ls) {
                sentinels.add(h);
            }
        } else {
            sentinels.add(host);
        }
        // Unlike cluster mode, sentinel mode passes both the password and the database index.
        return new JedisSentinelPool(masterName, sentinels, config, this.config.getTimeout(), this.config.getPass(), this.config
                .getDatabase());
    }

    /**
     * REDIS连接模式
     */
    @Bean(name = "redisClient")
    public RedisClient getRedisClient() {
        String mode = config.getMode();
        RedisClient client = null;
        // A missing mode defaults to single, and any unrecognized value also falls through to the
        // standalone pool.
        if (null == mode) {
            mode = "single";
        }
        if (mode.equals("cluster")) {
            client = new RedisClient(getJedisCluster());
        } else if (mode.equals("sentinel")) {
            client = new RedisClient(getJedisSentinel());
        } else {
            client = new RedisClient(getJedisPool());
        }
        // If the client reports Redis disabled, no mode is logged; otherwise the chosen mode
        // string decides the message.
        if (!client.isEnabldRedis()) {
            log.info("REDIS服务未启动");
        } else if (mode.equals("cluster")) {
            log.info("REDIS服务以集群模式运行");
        } else if (mode.equals("sentinel")) {
            log.info("REDIS服务以哨兵模式运行");
        } else {
            log.info("REDIS服务以单机模式运行");
        }
        return client;
    }
}
