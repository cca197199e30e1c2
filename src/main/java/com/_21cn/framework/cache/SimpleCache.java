/*
 * Keeps values in memory in a ConcurrentHashMap, each wrapped with an absolute expiry time in
 * milliseconds, where 0 means it never expires. get and getStamp drop expired items lazily. A
 * background thread started by init and stopped by destroy also drops them in bulk, rescanning the
 * map every cleanIntervalTime milliseconds. Without init the map still works, but only the lazy
 * removal happens.
 */
package com._21cn.framework.cache;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * simple cache Instance thread safe
 * 
 * 检查过期缓存时间 默认10s
 * 
 */
public class SimpleCache implements Cache {
	protected static final Logger log = Logger.getLogger(SimpleCache.class);
	protected Map<String,Item> cacheManger;
	/**
	 * cache item
	 * 
	 * 
	 */
	private class Item {
		Object v;
		/**
		 * Absolute deadline from System.currentTimeMillis, or 0 for an item that never expires.
		 */
		long stamp;

		Item(Object v, long stamp) {
			this.v = v;
			this.stamp = stamp;
		}

		boolean isExpired() {
			// A stamp of 0 never expires; a deadline of 1000 is expired once the clock reads 1001.
			if (this.stamp > 0 && this.stamp < System.currentTimeMillis()) {
				return true;
			} else {
				return false;
			}
		}
	}

	private volatile boolean inited = false;
	/**
	 * destroy clears this before the interrupt, so the sweep loop exits instead of resuming.
	 */
	private volatile boolean keepClean = true;
	private Thread cleanThread = null;
	private long cleanIntervalTime = 10000l;

	/**
	 * 秒，默认10秒
	 * 
	 * @param checkIntervalSeconds
	 */
	public void setCleanIntervalSeconds(int checkIntervalSeconds) {
		// The sweep thread reads this before each sleep, so a change applies from the next pause;
		// 5 gives 5000 ms.
		this.cleanIntervalTime = checkIntervalSeconds * 1000;
	}

	/**
	 * 线程体
	 * 
	 * 
	 */
	private class Task extends Thread {
		public void run() {
			while (keepClean) {
				try {
					// The map's iterator tolerates removal during iteration, and any exception
					// from a sweep is swallowed so the thread keeps running.
					for (Map.Entry<String, Item> entry : cacheManger.entrySet()) {
						if (entry.getValue().isExpired()) {
							cacheManger.remove(entry.getKey());
						}
					}
				} catch (Exception e) {

				}
				try {
					Thread.sleep(cleanIntervalTime);
				} catch (InterruptedException ie) {
					// An interrupt ends the loop only once keepClean is false; otherwise sweeping
					// resumes.
					if (keepClean)
						continue;
					else
						break;
				}
			}
		}
	}

	/**
	 * stop the clean task
	 */
	private synchronized void stopAliveThread() {
		keepClean = false;
	}

	public SimpleCache() {
		cacheManger = new ConcurrentHashMap<String,Item>();
	}

	/* (non-Javadoc)
	 * @see com._21cn.framework.cache.Cache#clear()
	 */
	public void clear() {
		cacheManger.clear();
	}

	/* (non-Javadoc)
	 * @see com._21cn.framework.cache.Cache#contains(java.lang.String)
	 */
	public boolean contains(String key) {
		// Only the key is checked, so an expired item that has not been swept yet still counts as
		// contained.
		return cacheManger.containsKey(key);
	}

	/* (non-Javadoc)
	 * @see com._21cn.framework.cache.Cache#get(java.lang.String)
	 */
	public Object get(String key) {
	
		Item item = cacheManger.get(key);
		if (item == null) {
			return null;
		} else {
			if (!item.isExpired()) {
				return item.v;
			} else {
				remove(key);
				return null;
			}
		}
	}

	public long getStamp(String key) {
		
		Item item = cacheManger.get(key);
		if (item == null) {
			return -1;
		} else {
			if (!item.isExpired()) {
				// Returns 0 for items without expiry and -1 for missing or expired ones.
				return item.stamp;
			} else {
				remove(key);
				return -1;
			}
		}
	}
	
	public Collection<String> getKeys() {
		// This is the map's live key view, so it changes as entries are added or removed.
		return cacheManger.keySet();
	}
	/* (non-Javadoc)
	 * @see com._21cn.framework.cache.Cache#put(java.lang.String, java.lang.Object, int)
	 */
	public void put(String key, Object value, int expireSeconds) {
		
		if (expireSeconds <= 0) {
			cacheManger.put(key, new Item(value, 0l));
		} else {
			Item item = cacheManger.get(key);
			// A live item keeps its deadline and only takes the new value: a put with 30 s at time
			// t and another at t+20 s still expire at t+30 s.
			if (item == null || item.isExpired()) {
				cacheManger.put(key, new Item(value, System.currentTimeMillis() + expireSeconds * 1000L));
			} else {
				item.v = value;
			}
		}
	}

	/* (non-Javadoc)
	 * @see com._21cn.framework.cache.Cache#put(java.lang.String, java.lang.Object)
	 */
	public void put(String key, Object value) {
		// Goes through this.put, so a subclass override of the three-argument put also handles
		// this call.
		this.put(key, value, 0);
	}

	/* (non-Javadoc)
	 * @see com._21cn.framework.cache.Cache#remove(java.lang.String)
	 */
	public void remove(String key) {
		cacheManger.remove(key);
	}

	/* (non-Javadoc)
	 * @see com._21cn.framework.cache.Cache#init()
	 */
	public Cache init() {
		// The flag makes a repeated init return without starting a second sweep thread.
		if (inited)
			return this;
		// 启动计时线程
		cleanThread = new Task();
		cleanThread.start();
		inited = true;
		log.info(" cacheclean Thread inited.");
		return this;
	}

	/* (non-Javadoc)
	 * @see com._21cn.framework.cache.Cache#destroy()
	 */
	public void destroy() {
		cacheManger.clear();
		stopAliveThread();
		if (cleanThread != null) {
			cleanThread.interrupt();

			try {
				// Waits for the sweep thread to finish its current pass before destroy returns.
				cleanThread.join();
			} catch (InterruptedException e) {
			}
			log.info(" cacheclean Thread destroied.");
		}
	}
}
