/*
 * Keeps key-value entries with optional expiry in one synchronized map, stored in the shared
 * system cache under a single fixed key. Writers create that map lazily through getCacheMAP, while
 * most readers fetch it directly and return null or 0 until something has been stored. Each entry
 * holds its value, a timeout in seconds and a last-touch time. A single background thread started
 * in init checks every 5 seconds and drops entries whose touch time plus timeout has passed,
 * skipping timeout 0. getLoginSession and refresh reset the touch time, so sessions expire after
 * inactivity; list entries append values to an ArrayList held as one entry.
 */
package com.zalvario.debugger.apps.common.cache.comps;

import com.lorrilio.framework.boot.core.components.BaseBusiness;
import com.lorrilio.framework.boot.utils.cache.oscache.OsCache;
import com.lorrilio.framework.boot.utils.exception.BaseException;
import com.lorrilio.framework.boot.utils.utils.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.springframework.stereotype.Component;

/**
 * 会话缓存对象<br/>
 * 数据保存在系统缓存中，由后台线程定期清理已过期的条目<br/>
 */
@Component
public class SessionCacheTools extends BaseBusiness{
	/**
	 * The whole entry map lives in the system cache under this one key, so every instance shares
	 * the same entries.
	 */
	protected static final String SESSION_CACHE_KEY = "SESSION_CACHE_KEY";
	/** 系统缓存 */
	protected final OsCache oscache = OsCache.getInstance();
	
	/**
	 * Static, so it guards the first creation of the map in getCacheMAP across all instances.
	 */
	protected static final Object lock = new Object();
	
	/**
	 * One worker thread runs the expiry sweep; init schedules it and destroy stops it.
	 */
	private ScheduledExecutorService scheduleThreadPool = Executors.newScheduledThreadPool(1);
	
	private static SessionCacheTools instance = null;
	
	/**
	 * Returns null until Spring has run init on the component.
	 */
	public static SessionCacheTools getInstance(){
		return instance;
	}
	
	/**
	 * 停止后台清理线程
	 */
	@PreDestroy
	public void destroy(){
		// Interrupts the sweep thread; the stored entries remain in the system cache.
		scheduleThreadPool.shutdownNow();
	}
	
	@PostConstruct
	public void init(){
		// With a fixed delay, each sweep starts 5 seconds after the previous one ends, and the
		// first one runs 5 seconds after startup.
		instance = this;
		long period = 5;
		scheduleThreadPool.scheduleWithFixedDelay(()->{
			Map<String, SessionCacheBean> map = (Map<String, SessionCacheBean>)oscache.get(SESSION_CACHE_KEY);
			if( null == map ){
				return;
			}else{
				Date now = new Date();
				// Copying the keys to an array first lets the loop remove entries without
				// iterating the live key set while request threads change it.
				Object[] keys = map.keySet().toArray();
				for( Object key : keys ){
					// Catching per entry keeps one failing entry from ending the loop; an
					// exception escaping the task would stop all later scheduled runs.
					try{
						SessionCacheBean bean = map.get(key);
						if( null == bean ){
							continue;
						}
						if( bean.timeout == 0 ){
							continue;
						}
						// timeout is a long, so the multiplication is done in long. Example:
						// touched at 10:00:00 with timeout 1800, the entry is removed by the first
						// sweep after 10:30:00.
						if( bean.time.getTime() + bean.timeout*1000 < now.getTime() ){
							map.remove(key);
						}
					}catch(Exception ex){
						log.error("清理缓存失败：" + ex.getMessage());
					}
				}
			}
		}, period, period, TimeUnit.SECONDS);
	}
	
	/**
	 * Timeout 0 means the sweep never removes the entry.
	 */
	public void put(String key, Object value){
		put(key, value, 0);
	}
	
	/**
	 * 保存一个缓存对象<br/>
	 * @param key
	 * @param value
	 * @param timeoutSeconds 超时时间，单位：秒，0表示不过期
	 */
	public void put(String key, Object value, int timeoutSeconds){
		// A null or empty key raises an exception here, whereas putLocal does no key check.
		if( StringUtil.isNull(key) ){
			BaseException.throwException("缓存设置错误，键值不允许为空");
		}
		this.putLocal(key, value, timeoutSeconds);
	}
	
	public void putLocal(String key, Object value, int timeoutSeconds){
		Map<String, SessionCacheBean> map = getCacheMAP();
		// Putting an existing key replaces the whole entry, resetting both its timeout and its
		// touch time.
		map.put(key, new SessionCacheBean(value, timeoutSeconds));
	}
	
	/**
	 * 保存一个登录会话
	 * @param guid
	 * @param map
	 */
	public void putLoginSession(String guid, Map<String, Object> map){
		// 30*60 = 1800 seconds. Because getLoginSession refreshes the time, this is a 30-minute
		// idle limit.
		this.put(guid, map, 30*60);
	}
	
	public Map<String, Object> getLoginSession(String key){
		if( StringUtil.isNull(key) ){
			return null;
		}
		Map<String, SessionCacheBean> map = (Map<String, SessionCacheBean>) oscache.get(SESSION_CACHE_KEY);
		if( null == map ){
			return null;
		}
		SessionCacheBean bean = map.get(key);
		if( null == bean ){
			return null;
		}
		// Moves the expiry window forward without changing the timeout.
		bean.time = new Date();//刷新时间
		return (Map<String, Object>)bean.value;
	}
	
	/**
	 * Unlike getLoginSession, reading here leaves the touch time alone, so reads do not extend an
	 * entry's life.
	 */
	public <T> T get(String key){
		if( StringUtil.isNull(key) ){
			return null;
		}
		return this.getLocal(key);
	}
	
	public <T> T getLocal(String key){
		if( StringUtil.isNull(key) ){
			return null;
		}
		Map<String, SessionCacheBean> map = (Map<String, SessionCacheBean>) oscache.get(SESSION_CACHE_KEY);
		if( null == map ){
			return null;
		}
		SessionCacheBean bean = map.get(key);
		if( null == bean ){
			return null;
		}else{
			// Unchecked cast: a type mismatch only shows up as a ClassCastException where the
			// caller assigns the result.
			return (T)bean.value;
		}
	}
	
	/**
	 * Returns the number of entries removed, either 0 or 1.
	 */
	public int remove(String key){
		if( StringUtil.isNull(key) ){
			return 0;
		}
		return this.removeLocal(key);
	}
	
	public int removeLocal(String key){
		Map<String, SessionCacheBean> map = (Map<String, SessionCacheBean>) oscache.get(SESSION_CACHE_KEY);
		if( null == map ){
			return 0;
		}
		if( !map.containsKey(key) ){
			return 0;
		}
		map.remove(key);
		return 1;
	}
	
	/**
	 * A non-static inner class whose private fields the outer class reads and writes directly;
	 * time is the moment the expiry clock counts from.
	 */
	private class SessionCacheBean{
		private long timeout;
		private Date time;
		private Object value;
		
		private SessionCacheBean(Object value, long timeout){
			this.value = value;
			this.timeout = timeout;
			this.time = new Date();
		}
	}

	/**
	 * 刷新指定的会话
	 * @param key
	 * @param timeoutSeconds
	 */
	public void refresh(String key, int timeoutSeconds){
		// A timeout of 0 makes the entry permanent; a missing key is ignored silently.
		Map<String, SessionCacheBean> map = (Map<String, SessionCacheBean>) oscache.get(SESSION_CACHE_KEY);
		if( null == map ){
			return;
		}
		SessionCacheBean bean = map.get(key);
		if( null == bean ){
			return;
		}
		bean.timeout = timeoutSeconds;
		bean.time = new Date();
	}
	
	private Map<String, SessionCacheBean> getCacheMAP(){
		Map<String, SessionCacheBean> map = (Map<String, SessionCacheBean>) oscache.get(SESSION_CACHE_KEY);
		if( null == map ){
			// Re-reading under the lock keeps two first writers from each installing their own map
			// and losing the other's entries.
			synchronized (lock) {
				map = (Map<String, SessionCacheBean>) oscache.get(SESSION_CACHE_KEY);
				if( null == map ){
					// 请求线程与后台清理线程同时读写，需同步
					map = Collections.synchronizedMap(new LinkedHashMap<String, SessionCacheBean>());
					oscache.put(SESSION_CACHE_KEY, map);
				}
			}
		}
		return map;
	}
	
	/**
	 * 保存一个列表对象
	 * @param listKey
	 * @param value
	 */
	public void putList(String listKey, Object value){
		// Timeout 0, so the list is never removed by the sweep.
		putList(listKey, value, 0);
	}
	
	/**
	 * 保存一个列表对象
	 * @param listKey
	 * @param value
	 * @param timeoutSeconds
	 */
	public void putList(String listKey, Object value, int timeoutSeconds){
		this.putLocalList(listKey, value, timeoutSeconds);
	}
	
	/**
	 * 保存一个列表对象
	 * @param listKey
	 * @param value
	 * @param timeoutSeconds
	 */
	public void putLocalList(String listKey, Object value, int timeoutSeconds){
		Map<String, SessionCacheBean> map = getCacheMAP();
		SessionCacheBean cache = map.get(listKey);
		List<Object> list = null;
		// Only the first call for a key sets the timeout; later calls append to the existing list
		// and ignore timeoutSeconds without touching the time.
		if( null == cache ){
			list = new ArrayList<Object>();
			cache = new SessionCacheBean(list, timeoutSeconds);
			map.put(listKey, cache);
		}else{
			// If the key holds a non-list value stored via put, this cast throws
			// ClassCastException.
			list = (List<Object>)cache.value;
		}
		list.add(value);
	}
	
	/**
	 * 获取指定的列表对象
	 * @param listKey
	 * @return
	 */
	public <T> List<T> getList(String listKey){
		return this.getLocalList(listKey);
	}
	public <T> T getList(String listKey, int index){
		return this.getLocalList(listKey, index);
	}
	
	public <T> T getLocalList(String listKey, int index){
		// A negative index, or an index at or past the size (size 3, index 3), returns null rather
		// than throwing.
		if( index < 0 ){ 
			return null;
		}
		// Uses getCacheMAP, so a read can create the empty map in the system cache.
		Map<String, SessionCacheBean> map = getCacheMAP();
		SessionCacheBean cache = map.get(listKey);
		if( null == cache ){
			return null;
		}else{
			List<Object> list = (List<Object>)cache.value;
			if( null == list ){
				return null;
			}
			if( list.size() <= index ){
				return null;
			}
			return (T)list.get(index);
		}
	}
	
	public <T> List<T> getLocalList(String listKey){
		Map<String, SessionCacheBean> map = getCacheMAP();
		SessionCacheBean cache = map.get(listKey);
		if( null == cache ){
			// The new empty list is not stored, so adding to it does not change the cache.
			return new ArrayList<>();
		}else{
			List<T> list = (List<T>)cache.value;
			if( null == list ){
				return new ArrayList<>();
			}
			// Returns the stored list itself, so changes the caller makes show up in the cache.
			return list;
		}
	}
}
