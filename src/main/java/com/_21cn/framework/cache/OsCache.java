/*
 * Adapts an OSCache GeneralCacheAdministrator to the Cache interface. Every method delegates to
 * the administrator in cacheAdmin, which is created along with the object, so init has nothing to
 * do. Reads turn OSCache's NeedsRefreshException into null or false and release the entry with
 * cancelUpdate.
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
public class OsCache implements Cache {
	// Log
	protected final Logger log = Logger.getLogger(getClass());
	public GeneralCacheAdministrator cacheAdmin = new GeneralCacheAdministrator();

	/**
	 * 
	 * @return 返回 缓存管理器
	 */
	public GeneralCacheAdministrator getCacheAdmin() {
		return cacheAdmin;
	}

	public void setCacheAdmin(GeneralCacheAdministrator cacheAdmin) {
		this.cacheAdmin = cacheAdmin;
	}

	public void flush(String key) {
		cacheAdmin.flushEntry(key);
	}

	public void flushGroup(String group) {
		cacheAdmin.flushGroup(group);
	}

	public boolean contains(String key) {
		boolean result = false;
		try {
			if (cacheAdmin.getFromCache(key) != null) {
				return true;
			} else {
				return false;
			}
		} catch (NeedsRefreshException nre) {
			log.debug(key + " not in cache.");
			// OSCache requires putInCache or cancelUpdate after a NeedsRefreshException; without
			// it, other threads reading this key would block waiting for the update.
			cacheAdmin.cancelUpdate(key);
			result = false;
		} catch (Exception e) {
			log.error(e);
			result = false;
		}

		return result;
	}

	/**
	 * @param key
	 * @param obj
	 */
	public void put(String key, Object obj) {
		cacheAdmin.putInCache(key, obj);
	}

	/**
	 * 如果超过expireSeconds秒,缓存就过期,需要重新装载，单位：秒
	 * 
	 * @param key
	 * @param value
	 * @param expireSeconds
	 */
	public void put(String key, Object value, int expireSeconds) {
		// ExpiresRefreshPolicy marks the entry stale after expireSeconds, and get then returns
		// null.
		cacheAdmin.putInCache(key, value, new ExpiresRefreshPolicy(expireSeconds));
	}

	public Object get(String key) {
		try {
			return cacheAdmin.getFromCache(key);
		} catch (NeedsRefreshException e) {
			cacheAdmin.cancelUpdate(key);
			return null;
		}
	}

	/**
	 * Here expireSeconds is the refresh period checked at read time: an entry older than it counts
	 * as stale and null is returned.
	 */
	public Object get(String key, int expireSeconds) {
		try {
			return cacheAdmin.getFromCache(key, expireSeconds);
		} catch (NeedsRefreshException e) {
			cacheAdmin.cancelUpdate(key);
			return null;
		}
	}

	public void remove(String key) {
		cacheAdmin.removeEntry(key);
	}

	/**
	 * clear all cache
	 */
	public void clear() {
		cacheAdmin.flushAll();
	}

	@Override
	public Cache init() {
		return this;
	}

	@Override
	public void destroy() {
		cacheAdmin.destroy();
	}
}
