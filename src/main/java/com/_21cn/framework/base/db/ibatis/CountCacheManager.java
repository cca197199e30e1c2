/*
 * Caches paged-query totals in two levels: an in-memory map first, then the cache table reached
 * through the DAO passed in. getCount falls through to the table when memory has no live item,
 * copies a live table item into memory, and returns -1 when neither level has one. addCache writes
 * both levels, updating the table row and inserting only when no row was updated. Both build their
 * key with getCacheKey, so every page of the same query maps to the same entry.
 */
package com._21cn.framework.base.db.ibatis;

import com._21cn.framework.util.StringUtil;

import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * 分页查询总数的缓存：先查内存，再查缓存表(count_cache)。缓存秒数取自参数countCacheSeconds，
 * 缓存键由查询id和除分页参数外的查询参数组成。
 */
public class CountCacheManager {
	/**
	 * One shared instance, so every caller of getInstance shares the same memory map.
	 */
	private static final CountCacheManager instance = new CountCacheManager();
	protected Logger log = Logger.getLogger(this.getClass());
	private Map<String, CountCacheItem> memory = new ConcurrentHashMap<String, CountCacheItem>();

	public static CountCacheManager getInstance() {
		return instance;
	}

	/**
	 * @return 缓存的总数，没有或已过期时返回-1
	 */
	public int getCount(String countId, Map<String, Object> param, BaseDaoIbatis<?> dao) {
		String key = getCacheKey(countId, param);
		CountCacheItem item = memory.get(key);
		if (item == null || item.isExpired()) {
			item = dao.getCountFromCacheTable(key);
			if (item == null || item.isExpired()) {
				return -1;
			}
			memory.put(key, item);
		}
		return item.getCount();
	}

	public void addCache(String countId, Map<String, Object> param, int total, BaseDaoIbatis<?> dao) {
		// Unboxing makes the Integer under COUNT_CACHE_SECONDS a precondition; with 60 the item
		// expires 60,000 ms from now.
		int seconds = (Integer) param.get(BaseDaoIbatis.COUNT_CACHE_SECONDS);
		CountCacheItem item = new CountCacheItem(getCacheKey(countId, param), total, new Date(System.currentTimeMillis()
				+ seconds * 1000L));
		memory.put(item.getCacheKey(), item);
		// Upsert: zero updated rows means the table has no row for this key yet.
		if (dao.updateCountCache2Table(item) == 0) {
			dao.insertCountCache2Table(item);
		}
	}

	/**
	 * 查询id和排序后的查询参数的md5
	 */
	protected String getCacheKey(String countId, Map<String, Object> param) {
		// TreeMap sorts the keys, so parameter insertion order cannot change the key, and the copy
		// leaves the caller's map untouched.
		Map<String, Object> keyParams = new TreeMap<String, Object>(param);
		// Paging entries and the cache lifetime are dropped so every page and every lifetime of
		// one query shares one count.
		keyParams.remove("pageturn");
		keyParams.remove("pageturnStartRow");
		keyParams.remove("pageturnEndRow");
		keyParams.remove(BaseDaoIbatis.COUNT_CACHE_SECONDS);
		// MD5 of the id followed by the sorted map's text form, such as the id plus {name=x}.
		return StringUtil.md5(countId + keyParams);
	}

	/**
	 * 清空内存中的缓存
	 */
	public void destroy() {
		memory.clear();
		log.info("count cache cleared.");
	}
}
