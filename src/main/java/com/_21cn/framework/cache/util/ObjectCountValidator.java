/*
 * Counts repeated validate calls per key in a cache and turns them into pass or fail answers.
 * Within a window of checkInterval milliseconds, a key is allowed checklimit counted calls, and
 * also at most totalLimit when that is above 0. Each key maps to an ItemCount holding the first
 * value seen, a window start stamp and two atomic counters. validate reads the ItemCount, resets
 * it through checkClean once the window has passed, updates the counters and stores it back with
 * expireSeconds. destroy passes through to the cache's own destroy.
 */
package com._21cn.framework.cache.util;

import com._21cn.framework.cache.Cache;
import com._21cn.framework.cache.SimpleCache;
import com._21cn.framework.util.StringUtil;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * 对象计数校验器 用于对某值反复出现的次数进行校验统计， 如用户登陆的时候，检查用户登陆接口的调用频率 如 30分钟 10次
 * 
 */
public class ObjectCountValidator {

	private Cache cache = null;

	/**
	 * 日志定义
	 */
	protected Logger log = Logger.getLogger(getClass());

	private int checklimit = 10;// 一般用于检查，如限制30分钟内10次之内才能登陆

	/**
	 * validate tests totalLimit > 0 before using it, so negative values also switch the total
	 * check off.
	 */
	private int totalLimit = 30;// 限制30次

	private int expireSeconds = 86400;// 保存一天时间

	/**
	 * Milliseconds, compared with System.currentTimeMillis in checkClean; the default is
	 * 3,600,000, one hour.
	 */
	private long checkInterval = 60 * 60 * 1000;// 一小时会清除一次统计次数

	private String keyPrefix = "";// 用于辩识同统一服务器上，创建两个同类多实例

	public ObjectCountValidator() {
		cache = new SimpleCache().init();
	}

	public ObjectCountValidator(Cache cache) {
		// Keeps whatever init returns rather than the argument itself.
		this.cache = cache.init();
	}

	/**
	 * 
	 * @param checklimit
	 *            验证校验次数要求
	 * @param totalLimit
	 *            总调用次数限制
	 * @param expireSeconds
	 *            保存计数值的过期时间
	 * @param checkInterval
	 *            计数重置间隔时间(用于重置限制如30分钟内call 5次)
	 */
	public ObjectCountValidator(int checklimit, int totalLimit,
			int expireSeconds, long checkInterval) {
		// Builds the default SimpleCache first and then replaces the four limits; keyPrefix stays
		// empty.
		this();
		this.checklimit = checklimit;
		this.totalLimit = totalLimit;
		this.expireSeconds = expireSeconds;
		this.checkInterval = checkInterval;
	}

	/**
	 * 计数对象
	 */
	public static class ItemCount implements Serializable {

		private static final long serialVersionUID = 1L;

		public ItemCount() {
		}

		private String value = null;// 某值

		/**
		 * Start of the current window; it only moves when checkClean resets, so the window runs
		 * from the first call in it, not from the latest call.
		 */
		private long stamp = System.currentTimeMillis();// 当前最新时间戳(可序列化)

		private AtomicInteger count = new AtomicInteger(0);// 当前次数

		private AtomicInteger total = new AtomicInteger(0);// 总的调用次数

		/**
		 * 检查是否在间隔时间内 如记录的上又时间戳是10:30分 当前时间戳是11:40分 间隔时间1小时，则将次数清楚，并清除记录时间戳
		 * 
		 * @param checkInterval
		 * @return true清除了次数，false没有次数需要清除
		 */
		synchronized boolean checkClean(long checkInterval) {
			// Example: a stamp of 9:00 with a 30-minute interval keeps the counts until 9:30; a
			// call at exactly 9:30 or later resets both counters and restarts the window.
			if ((stamp + checkInterval) > System.currentTimeMillis()) {// 还在间隔时间内
				return false;
			}

			stamp = System.currentTimeMillis();// 设置
			count.set(0);
			total.set(0);// 清除
			return true;
		}

		ItemCount(String value) {
			this.value = value;
		}
	}

	/**
	 * 对某值校验 如 检查用户多少次登陆成功才能调用接口1
	 * 
	 * @param key
	 *            某值如Username项目
	 * @return 通过返回true，反之为false
	 */
	public boolean validate(String key) {
		return validate(key, key);
	}

	/**
	 * 
	 * @param key
	 *            Username项
	 * @param value
	 *            用户输入名
	 * @return true通过，false不通过
	 */
	public boolean validate(String key, String value) {
		String cacheKey = StringUtil.isEmpty(keyPrefix) ? key : (keyPrefix + key);
		ItemCount item = (ItemCount) cache.get(cacheKey);
		if (item == null) {
			// The first call for a key passes without counting, because both counters start at 0.
			// With checklimit 10, the next ten calls pass and the twelfth call overall fails.
			cache.put(cacheKey, new ItemCount(value), expireSeconds);// 初次设置
			log.debug("no found or expired:" + cacheKey);
			return true;
		}

		// Runs before any counting so that an expired window starts this call from zero; the
		// stored value is not touched.
		item.checkClean(checkInterval);

		// A different value under an existing key is refused without counting and without writing
		// back; one-argument calls pass the key itself as the value.
		if (!item.value.equalsIgnoreCase(value)) {
			log.debug("too frequency or uncorrect:" + cacheKey + ",item.value:"
					+ item.value + ",value:" + value);
			return false;
		}

		// total grows on every call that matches the value, including calls that go on to fail the
		// count check.
		boolean result = item.total.incrementAndGet() <= totalLimit;

		if ((totalLimit > 0) && result == false) {// 已超出当前总的调用次数
			log.debug(key + " too frequency,total:" + item.total.get());
			cache.put(cacheKey, item, expireSeconds);
			return false;
		}

		// Reached only when the total check passed or is off, so once total is over its limit,
		// count stops growing.
		result = item.count.incrementAndGet() <= checklimit;
		if (result == false) {
			log.debug(key + " too frequency, count:" + item.count.get());
		}
		// Stores the item again with expireSeconds whether this call passed or failed.
		cache.put(cacheKey, item, expireSeconds);
		return result;
	}

	public void destroy() {
		cache.destroy();
	}

	/**
	 * 一般用于检查，如限制30分钟内10次之内才能登陆
	 * 
	 * @return
	 */
	public int getChecklimit() {
		return checklimit;
	}

	/**
	 * 一般用于检查，如限制30分钟内10次之内才能登陆
	 * 
	 * @param checklimit
	 */
	public void setChecklimit(int checklimit) {
		this.checklimit = checklimit;
	}

	/**
	 * 限制30次(0=不限制)
	 * 
	 * @return
	 */
	public int getTotalLimit() {
		return totalLimit;
	}

	/**
	 * 必须大于等于checklimit值（够用了，否再无意义）
	 * 
	 * @param totalLimit
	 */
	public void setTotalLimit(int totalLimit) {
		this.totalLimit = totalLimit;
	}

	/**
	 * 设置记录在缓存中的时间
	 * 
	 * @param expireSeconds
	 */
	public void setExpireSeconds(int expireSeconds) {
		this.expireSeconds = expireSeconds;
	}

	/**
	 * 记录在缓存中的时间
	 * 
	 * @return
	 */
	public int getExpireSeconds() {
		return expireSeconds;
	}

	/**
	 * 重置校验次数(如limit：30分钟内10次)
	 * 
	 * @return
	 */
	public long getCheckInterval() {
		return checkInterval;
	}

	/**
	 * 重置校验次数(如limit：30分钟内10次)
	 * 
	 * @param checkInterval
	 */
	public void setCheckInterval(long checkInterval) {
		this.checkInterval = checkInterval;
	}

	public String getKeyPrefix() {
		return keyPrefix;
	}

	public void setKeyPrefix(String keyPrefix) {
		this.keyPrefix = keyPrefix;
	}

}
