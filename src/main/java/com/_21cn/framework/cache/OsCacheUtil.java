/*
 * Static counterpart of OsCache: a single GeneralCacheAdministrator is shared by all callers
 * through the class, and each method delegates to it. Reads map NeedsRefreshException to null or
 * false and call cancelUpdate so the entry is not left locked for other threads.
 */
package com._21cn.framework.cache;

import com.opensymphony.oscache.base.NeedsRefreshException;
import com.opensymphony.oscache.general.GeneralCacheAdministrator;
import com.opensymphony.oscache.web.filter.ExpiresRefreshPolicy;

import org.apache.log4j.Logger;

/**OSCache 封装
 * oscache cache implements
 * 
 */
@Deprecated
public class OsCacheUtil {
	//Log
	protected static final Logger log = Logger.getLogger(OsCacheUtil.class);
	public static GeneralCacheAdministrator cacheAdmin = new GeneralCacheAdministrator();

	public static void flush(String key) {
		cacheAdmin.flushEntry(key);
	}

	public static void flushGroup(String group) {
		cacheAdmin.flushGroup(group);
	}
	/**
	 * test key is in cache
	 * @param cacheName
	 * @return
	 */
	public static boolean isInCache(String cacheName) {

		boolean result = false;
		try {
			// The returned value is not checked, so a key whose lookup returns without exception
			// counts as present even when the value is null, unlike OsCache.contains.
			cacheAdmin.getFromCache(cacheName);
			result = true;
		} catch (NeedsRefreshException nre) {
			log.debug(cacheName + " not in cache.");
			cacheAdmin.cancelUpdate(cacheName);
			result = false;
		} catch (Exception e) {
			e.printStackTrace();
			log.error(e);
			result = false;
		}

		return result;
	}
	/**
	 * @param key
	 * @param obj
	 */
	public static void putInCache(String key, Object obj) {
		cacheAdmin.putInCache(key, obj);
	}

	/**
	 * 如果超过refreshPeriod秒,缓存就过期,需要重新装载，单位：秒
	 * @param key
	 * @param value
	 * @param refreshPeriod
	 */
	public static void putInCache(String key, Object value, int refreshPeriod) {
		cacheAdmin.putInCache(key, value, new ExpiresRefreshPolicy(refreshPeriod));
	}

	/**
	 * @param key
	 * @return
	 */
	public static Object getFromCache(String key) {
		try {
			return cacheAdmin.getFromCache(key);
		} catch (NeedsRefreshException e) {
			cacheAdmin.cancelUpdate(key);
			return null;
		}
	}
	/**
	 * 如果超过refreshPeriod秒,缓存就过期,需要重新装载，单位：秒
	 * @param key
	 * @param refreshPeriod
	 * @return
	 */
	public static Object getFromCache(String key, int refreshPeriod) {
		try {
			return cacheAdmin.getFromCache(key, refreshPeriod);
		} catch (NeedsRefreshException e) {
			cacheAdmin.cancelUpdate(key);
			return null;
		}
	}

	/**
	 * 删除cache
	 * @param key
	 */
	public static void remove(Object key) {
		// String.valueOf accepts any key type; a null key becomes the key "null".
		cacheAdmin.removeEntry(String.valueOf(key));
	}

	/**
	 * 清空所有
	 */
	public static void clear() {
		cacheAdmin.flushAll();
	}
	
	/**
	 * An instance method acting on the static administrator, so calling it on any instance shuts
	 * the cache down for every caller of this class.
	 */
	public void destroy(){
		cacheAdmin.destroy();
	}
}
