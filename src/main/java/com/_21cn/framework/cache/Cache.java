package com._21cn.framework.cache;

/**
 * cache interface
 *
 */
public interface Cache {

	/**
	 * get cached object
	 * 
	 * @param key
	 *            cache key
	 * @return cache object
	 */
	Object get(String key);

	/**
	 * test whether contains this object in key
	 * 
	 * @param key
	 *            cache key
	 * @return true if contains the object
	 */
	boolean contains(String key);

	/**
	 * put object to cache ,wirh expired seconds
	 * 
	 * @param key
	 *            cache key
	 * @param value
	 *            cache object
	 * @param expireSeconds
	 *            expired seconds
	 */
	void put(String key, Object value, int expireSeconds);

	/**
	 * put oject to cache, keep valid
	 * 
	 * @param key
	 * @param value
	 */
	void put(String key, Object value);

	/**
	 * remove cache object in key
	 * 
	 * @param key
	 */
	void remove(String key);

	/**
	 * clear all cache
	 */
	void clear();

	/**
	 * call when cache init.
	 * 
	 * @return current cache
	 */
	Cache init();

	/**
	 * call when cache done.
	 */
	void destroy();
}
