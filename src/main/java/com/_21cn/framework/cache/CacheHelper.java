/*
 * Resolves named Cache instances and remembers them in a static name-to-instance map. getCache
 * looks first in that map, then asks the Spring context for a bean of that name, and otherwise
 * maps the name to an implementation class and creates it reflectively. getDefaultCache builds on
 * getCache, then falls back to the first Cache bean in Spring and finally to a new SimpleCache.
 * Both methods are static synchronized, so they share the class lock, and the nested getCache call
 * re-enters it.
 */
package com._21cn.framework.cache;

import com._21cn.framework.web.filter.SpringWebContext;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 缓存操作助手类
 * 
 */
public class CacheHelper {
	protected static final Logger log = Logger.getLogger(CacheHelper.class);
	/**
	 * Set by the first getDefaultCache call and returned directly on every later one.
	 */
	private static Cache defaultCache;
	/**默认的缓存实例,如果在spring配置文件中配置,请使用defaultCache 做id*/
	public static final String DEFAULT_CACHE = "defaultCache";
	/**OscacheCache的缓存实例,如果在spring配置文件中配置,请使用OsCache 做id*/
	public static final String OS_CACHE = "OsCache";
	/**spyMemcache的缓存实例,如果在spring配置文件中配置,请使用SpyMemcached 做id*/
	public static final String SPY_MEMCACHED = "SpyMemcached";
	
	/**
	 * Keys are names exactly as callers passed them, so "oscache" and "OsCache" end up as two
	 * separate instances.
	 */
	private static Map<String,Cache> map = new HashMap<String, Cache>();
	
	/**
	 * 返回 默认的缓存实例
	 * @return Cache
	 */
	public static synchronized Cache getDefaultCache() {
		if(defaultCache!=null) return defaultCache;
		
		defaultCache = getCache(DEFAULT_CACHE);
		if(defaultCache!=null) return defaultCache;
		
		try{
		if (defaultCache == null) {
			String[] beanNames = SpringWebContext.getSpringContext().getBeanNamesForType(
					Cache.class);
			if (beanNames != null && beanNames.length > 0) {
				defaultCache = (Cache)SpringWebContext.getSpringBean(beanNames[0]);
			}
		}
		}catch(Exception e){
			// Any exception from the type lookup is only logged, and the SimpleCache fallback
			// below is used.
			log.warn(DEFAULT_CACHE +" no found in applicationContext, will create a simpleCache instance ");
		}
		
		if (defaultCache == null) {
			defaultCache = new SimpleCache().init();
		}
		map.put(DEFAULT_CACHE, defaultCache);
		
		return defaultCache;
	}
	/**
	 * 根据缓存id 返回对应缓存实例,<br>
	 * 缓存实例获取顺序<br> 
	 * 1 applicationContext 中定义的此id的缓存实例<br>
	 * 2 按照id 自动请求类，<如果要使用默认的缓存实现，请fid 分别使用、com._21cn.framework.cache.OsCache、com._21cn.framework.cache.SpyMemcached,这两个是默认的oscache,spy-memcached 实现类>{@link #OS_CACHE} {@link #SPY_MEMCACHED}
	 * @param cacheName 
	 * @return
	 */
	public static synchronized Cache getCache(String cacheName){
		if(map.containsKey(cacheName)){
			return map.get(cacheName);
		}
		
		// A bean found here is returned without being stored in map, so each call asks Spring
		// again.
		Cache instance = (Cache)SpringWebContext.getSpringBean(cacheName);
		if(instance!=null){
			return instance;
		}
		
		try{
			
			String className = cacheName;
			// The match ignores case, so "spymemcached" loads SpyMemcached; any other name is
			// tried as a fully qualified class name.
			if(OS_CACHE.equalsIgnoreCase(cacheName)){
				className = "com._21cn.framework.cache.OsCache";
			}else if(SPY_MEMCACHED.equalsIgnoreCase(cacheName)){
				className = "com._21cn.framework.cache.SpyMemcached";
			}else if(XMEMCACHED.equalsIgnoreCase(cacheName)){
				className = "com._21cn.framework.cache.XMemcached";
			}
			// Created through the no-arg constructor, then init()ed.
			instance = ((Cache)Class.forName(className).newInstance()).init();
		}catch(Exception e){
			log.warn(cacheName +" no found in applicationContext ");
		}
		
		if(instance!=null){
			
			// Stored under the name it was asked for, so the next call finds it.
			map.put(cacheName,instance);
		}
		
		return instance;
	}
	/**
	 * XMemcached的缓存实例,如果在spring配置文件中配置,请使用XMemcached 做id
	 */
	public static final String XMEMCACHED = "XMemcached";
	
}
