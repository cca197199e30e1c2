/*
 * Accepts or rejects keyed items such as client addresses. Each challenge counts toward a
 * per-interval request total, then whitelist membership accepts, an unexpired blacklist entry
 * rejects, and other items go to the optional RequestValidator. When an interval ends, its total
 * selects a threshold from criticalCount and the RequestValidator's limits are rescaled, with
 * busier intervals giving smaller limits. Subclasses may override keyEquals so one blacklist entry
 * matches many items.
 */
package com._21cn.framework.web.captcha;

import com._21cn.framework.util.DateUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * 验证如果ip请求过程，并且具备简单的黑白名单功能
 */
public class DynamicLimitRequestValidator {
	protected Logger log = Logger.getLogger(this.getClass());

	private Map<String, BlackListItem> blackMap = new ConcurrentHashMap<String, BlackListItem>();
	private Set<String> whiteSet = new HashSet<String>();

	private AtomicInteger requestCount = new AtomicInteger(0);

	private RequestValidator requestValidator = null;
	private int challegeLimitFact = 6000;
	private int challegeTotalLimitFact = 18000;
	// 临界点数值
	private int[] criticalCount = new int[] { 10, 30, 60, 120, 180, 300, 600 };
	// 检查间隔
	private long checkInterval = 1000 * 60;
	/**
	 * The first rescale happens one interval after construction; volatile so every thread sees
	 * each new deadline.
	 */
	private volatile long checkStamp = System.currentTimeMillis() + checkInterval;

	class BlackListItem {
		String key;
		long expireTime;
		AtomicInteger count = new AtomicInteger(0);

		BlackListItem(String item) {
			key = item;
		}

		boolean keyEquals(String item) {
			return key.equals(item);
		}

		public String getKey() {
			return key;
		}

		@Override
		public String toString() {
			return key + " : " + count.get() + " : " + DateUtil.formatDate(new Date(expireTime));
		}
	}

	/**
	 * 项被接受，返回为true
	 * 
	 * @param item
	 * @return
	 */
	public boolean challenge(String item) {
		return challenge(item, item);
	}

	/**
	 * 项被接受，返回为true
	 * 
	 * @param item
	 * @param value
	 * @return
	 */
	public boolean challenge(String item, String value) {
		doCount();
		// The whitelist is checked before the blacklist, so an item in both is accepted; every
		// call is counted, including whitelisted and rejected ones.
		if (whiteSet.contains(item)) {
			return true;
		} else if (isInBlackList(item)) {
			return false;
		} else if (requestValidator == null) {
			return true;
		} else {
			return requestValidator.challenge(item, value);
		}

	}

	private int doCount() {
		int c = requestCount.incrementAndGet();

		// Within the interval only the counter moves; the first call after the deadline performs
		// the rescale, and c includes that call.
		if (checkStamp > System.currentTimeMillis()) {
			return c;
		}
		checkStamp = System.currentTimeMillis() + checkInterval;
		requestCount.set(1);

		if (requestValidator == null) {
			return requestCount.get();
		}

		if (log.isInfoEnabled()) {
			log.info("In last " + (checkInterval / (1000 * 60)) + " miniutes, requestCount:" + c + ",challegeLimit:"
					+ requestValidator.getChallengeLimit());
		}
		// Picks the last threshold that c exceeds, which for an ascending array is the largest; if
		// none is exceeded, index stays 0. With the defaults, c=100 passes 10, 30 and 60, so index
		// 2 gives limit 6000/60=100 and total 18000/60=300; c=5 gives 6000/10=600 and 1800.
		int index = 0;
		for (int i = 0; i < criticalCount.length; i++) {
			if (c > criticalCount[i]) {
				index = i;
			}
		}

		int challegeLimit = challegeLimitFact / criticalCount[index];
		// Limits are pushed only when the per-item limit changes; the total limit is derived from
		// the same threshold.
		if (challegeLimit != requestValidator.getChallengeLimit()) {
			if (log.isInfoEnabled()) {
				log.info("new challegeLimit:" + challegeLimit + ", requestCount:" + c + ", criticalCount:" + criticalCount[index]);
			}

			this.requestValidator.setChallengeLimit(challegeLimit);
			this.requestValidator.setChallengeTotalLimit(challegeTotalLimitFact / criticalCount[index]);
		}
		return requestCount.get();
	}

	public boolean isInWhiteSet(String item) {
		return whiteSet.contains(item);
	}

	public boolean isInBlackList(String item) {
		List<String> expiredKeys = null;
		try {
			// Scans the entries so expired ones seen along the way can be collected; a match
			// through keyEquals increments that entry's hit count and ends the scan.
			for (BlackListItem blItem : blackMap.values()) {
				if (blItem.expireTime < System.currentTimeMillis()) {
					log.debug(blItem.key + " expired, removed.");
					if (expiredKeys == null) {
						expiredKeys = new ArrayList<String>();
					}
					expiredKeys.add(blItem.key);
				}

				if (blItem.keyEquals(item)) {
					blItem.count.incrementAndGet();
					log.debug(blItem.key + " is in blackList.");
					return true;
				}
			}

			return false;
		} finally {

			// Removal runs after the scan, also on an early return, so only entries visited before
			// the match are cleared.
			if (expiredKeys != null) {
				for (String key : expiredKeys) {
					synchronized (blackMap) {
						blackMap.remove(key);
					}
				}
			}
		}

	}

	public void add2WhiteList(String item) {
		whiteSet.add(item);
	}

	public void add2BlackList(String item, long seconds) {
		add2BlackList(new BlackListItem(item), seconds);
	}

	/**
	 * 删除已经过期的黑名单
	 */
	public void removeExpiredBlackListItem() {
		Iterator<Map.Entry<String, BlackListItem>> iter = blackMap.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, BlackListItem> entry = iter.next();

			if (entry.getValue().expireTime < System.currentTimeMillis()) {
				iter.remove();
			}
		}
	}

	/**
	 * A non-positive duration removes any entry with this key instead of adding one; otherwise the
	 * entry expires seconds*1000 ms from now and replaces an existing entry with the same key,
	 * restarting its hit count.
	 */
	protected void add2BlackList(BlackListItem item, long seconds) {
		if (seconds <= 0) {
			log.debug(item.key + " removed from blackList.");
			blackMap.remove(item.key);
		} else {
			item.expireTime = System.currentTimeMillis() + seconds * 1000;
			blackMap.put(item.key, item);
			log.debug(item.key + " add into blackList.");
		}
	}

	public Collection<BlackListItem> getBlackList() {
		return blackMap.values();
	}

	public RequestValidator getRequestValidator() {
		return requestValidator;
	}

	public void setRequestValidator(RequestValidator requestValidator) {
		this.requestValidator = requestValidator;
	}

	public int getRequestCount() {
		return requestCount.get();
	}

	public int[] getCriticalCount() {
		return criticalCount;
	}

	public void setCriticalCount(int[] criticalCount) {
		this.criticalCount = criticalCount;
	}

	public long getCheckInterval() {
		return checkInterval;
	}

	public void setCheckInterval(long checkInterval) {
		this.checkInterval = checkInterval;
	}

	public int getChallegeLimitFact() {
		return challegeLimitFact;
	}

	public void setChallegeLimitFact(int challegeLimitFact) {
		this.challegeLimitFact = challegeLimitFact;
	}

	public int getChallegeTotalLimitFact() {
		return challegeTotalLimitFact;
	}

	public void setChallegeTotalLimitFact(int challegeTotalLimitFact) {
		this.challegeTotalLimitFact = challegeTotalLimitFact;
	}

	public void setWhiteSet(Set<String> whiteSet) {
		if (whiteSet != null) {
			this.whiteSet = whiteSet;
		}
	}
}
