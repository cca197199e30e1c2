/*
 * Holds one cached row count with its key and expiry time, as one row of count_cache and as an
 * entry in CountCacheManager's memory map.
 */
package com._21cn.framework.base.db.ibatis;

import java.io.Serializable;
import java.util.Date;

/**
 * 分页查询总数的缓存项，对应缓存表count_cache的一行
 */
public class CountCacheItem implements Serializable {
	private static final long serialVersionUID = 4306851752203462457L;
	private String cacheKey;
	private int count;
	private Date expireTime;

	public CountCacheItem() {
	}

	public CountCacheItem(String cacheKey, int count, Date expireTime) {
		this.cacheKey = cacheKey;
		this.count = count;
		this.expireTime = expireTime;
	}

	/**
	 * A null expiry counts as expired, and so does an expiry equal to the current millisecond, so
	 * an item is never served at or past its time.
	 */
	public boolean isExpired() {
		return expireTime == null || expireTime.getTime() <= System.currentTimeMillis();
	}

	public String getCacheKey() {
		return cacheKey;
	}

	public void setCacheKey(String cacheKey) {
		this.cacheKey = cacheKey;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public Date getExpireTime() {
		return expireTime;
	}

	public void setExpireTime(Date expireTime) {
		this.expireTime = expireTime;
	}
}
