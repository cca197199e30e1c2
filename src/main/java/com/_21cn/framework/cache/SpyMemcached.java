/*
 * Adapts a spymemcached MemcachedClient to the Cache interface. init builds the client once from
 * serverAddress, reading the memcached property server.address when the address is empty.
 * setServerAddress and the one-argument constructor both call init right away. Writes, deletes and
 * flushes wait on the returned future and log failures instead of throwing them.
 */
package com._21cn.framework.cache;

import com._21cn.framework.util.PropertyUtil;
import com._21cn.framework.util.StringUtil;

import java.io.IOException;

import net.spy.memcached.AddrUtil;
import net.spy.memcached.MemcachedClient;

import org.apache.log4j.Logger;

/**
 * spy memcached client 封装
 * 
 */
public class SpyMemcached implements Cache {
	protected final Logger log = Logger.getLogger(getClass());
	private MemcachedClient client;
	private String serverAddress;
	

	public SpyMemcached() {

	}

	public SpyMemcached(String serverAddress) {
		this.setServerAddress(serverAddress);
	}

	/**
	 * @return 返回 client
	 */
	public MemcachedClient getClient() {
		return client;
	}

	public void setClient(MemcachedClient client) {
		this.client = client;
	}

	/**
	 * @return 返回 serverAddress
	 */
	public String getServerAddress() {
		return serverAddress;
	}

	/**
	 * 设置服务器地址并初始化 client
	 */
	public void setServerAddress(String serverAddress) {
		this.serverAddress = serverAddress;
		// init returns early once a client exists, so a later address change does not reconnect.
		init();
	}

	public synchronized SpyMemcached init() {
		try {
			if(client!=null)
				return this;
			if (StringUtil.isEmpty(serverAddress)) {
				serverAddress = PropertyUtil.getProperty("memcached", "server.address");
			}
			// If this throws IOException, the error is logged and client stays null.
			client = new MemcachedClient(AddrUtil.getAddresses(serverAddress));
		} catch (IOException e) {
			e.printStackTrace();
			log.error(e);
		}
		return this;
	}

	public void clear() {
		try {
			client.flush().get();
		} catch (Exception e) {
			log.error(e);
			e.printStackTrace();
		}
	}


	public boolean contains(String key) {
		// Fetches the whole value just to test whether the key is present.
		if (client.get(key) != null) {
			return true;
		} else {
			return false;
		}
	}

	public Object get(String key) {
		return client.get(key);
	}

	public void put(String key, Object value, int expireSeconds) {
		try {
			// get() blocks until the server answers the set; the two-argument put passes 0 for no
			// expiry.
			client.set(key, expireSeconds, value).get();
		} catch (Exception e) {
			log.error(e);
			e.printStackTrace();
		}

	}

	public void put(String key, Object value) {
		try {
			client.set(key, 0, value).get();
		} catch (Exception e) {
			log.error(e);
			e.printStackTrace();
		}
	}

	public void remove(String key) {
		try {
			client.delete(key).get();
		} catch (Exception e) {
			log.error(e);
			e.printStackTrace();
		}
	}

	public void destroy() {
		client.shutdown();
	}

	/**
	 * Manual check: writes a value with a 30 s expiry, reads it twice, overwrites it and reads it
	 * three times, then shuts the client down.
	 */
	public static void main(String[] args) throws Exception {
		SpyMemcached c = new SpyMemcached("10.10.9.62:11211");
		String key="c78e0cd5c7a2bc4b82552068c45d907b";
		c.put(key,"1",30);
		System.out.println(c.get(key));
		System.out.println(c.get(key));
		c.put(key,"2",30);
		System.out.println(c.get(key));
		System.out.println(c.get(key));
		System.out.println(c.get(key));
		c.destroy();
	}
}
