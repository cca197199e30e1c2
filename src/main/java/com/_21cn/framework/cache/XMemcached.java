/*
 * Adapts an XMemcached MemcachedClient to the Cache interface. init builds the client once through
 * XMemcachedClientBuilder, with a pool of poolSize connections. The address comes from
 * serverAddress, or from the memcached property server.address when that is empty. Client calls
 * block, and MemcachedException, TimeoutException and InterruptedException are logged and turned
 * into null or no-op results. A false result from set or delete is logged as a failure.
 */
package com._21cn.framework.cache;

import com._21cn.framework.util.PropertyUtil;
import com._21cn.framework.util.StringUtil;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import net.rubyeye.xmemcached.MemcachedClient;
import net.rubyeye.xmemcached.XMemcachedClientBuilder;
import net.rubyeye.xmemcached.exception.MemcachedException;
import net.rubyeye.xmemcached.utils.AddrUtil;

import org.apache.log4j.Logger;

/**
 * xmemcached client 封装
 * 
 */
public class XMemcached implements Cache {
	protected final Logger log = Logger.getLogger(getClass());
	private MemcachedClient client;
	private String serverAddress;
	/**
	 * Only init reads this, so it must be set before the client is built; the one-argument
	 * constructor builds the client at once with 5.
	 */
	private int poolSize=5;

	public XMemcached() {

	}

	public XMemcached(String serverAddress) {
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
		// As in init, a client that already exists is kept, so a new address alone does not
		// reconnect.
		init();
	}

	

	/**
	 * @return the poolSize
	 */
	public int getPoolSize() {
		return poolSize;
	}

	/**
	 * @param poolSize the poolSize to set
	 */
	public void setPoolSize(int poolSize) {
		this.poolSize = poolSize;
	}

	public synchronized XMemcached init() {
		try {
			// This early return makes setPoolSize ineffective once a client has been built.
			if(client!=null)
				return this;
			if (StringUtil.isEmpty(serverAddress)) {
				serverAddress = PropertyUtil.getProperty("memcached", "server.address");
			}
			XMemcachedClientBuilder builder = new XMemcachedClientBuilder(AddrUtil.getAddresses(serverAddress));
			builder.setConnectionPoolSize(poolSize);
			// An IOException from build is logged and leaves client null.
			client = builder.build();
		} catch (IOException e) {
			log.error(e);
			e.printStackTrace();
		} 
		return this;
	}

	public void clear() {
		try {
			client.flushAll();
		} catch (MemcachedException e) {
			log.error(e);
			e.printStackTrace();
		} catch (TimeoutException e) {
			log.error(e);
			e.printStackTrace();
		} catch (InterruptedException e) {
			log.error(e);
			e.printStackTrace();
		}
	}


	public boolean contains(String key) {
		// Goes through get, so a timeout or client error reports false, as if the key were absent.
		if (get(key) != null) {
			return true;
		} else {
			return false;
		}
	}

	public Object get(String key) {
		try {
			// Waits up to 10000 ms for the server before a TimeoutException.
			return client.get(key,10000L);
		} catch (MemcachedException e) {
			log.error(e);
			e.printStackTrace();
		} catch (TimeoutException e) {
			log.error(e);
			e.printStackTrace();
		} catch (InterruptedException e) {
			log.error(e);
			e.printStackTrace();
		}
		return null;
	}

	public void put(String key, Object value, int expireSeconds) {
		try {
			// set reports the server's result; false is logged, not thrown.
			boolean ret = client.set(key, expireSeconds, value);
			if(!ret){
				log.error(new StringBuilder("set key:").append(key).append(", value:").append(value).append(", failed").toString());
			}
		} catch (MemcachedException e) {
			log.error(e);
			e.printStackTrace();
		} catch (TimeoutException e) {
			log.error(e);
			e.printStackTrace();
		} catch (InterruptedException e) {
			log.error(e);
			e.printStackTrace();
		}

	}

	public void put(String key, Object value) {
		// Expiry 0 stores the item with no expiry time.
		put(key,value,0);
	}

	public void remove(String key) {
		try {
			boolean ret = client.delete(key);
			// A false result from delete is logged as an error rather than thrown.
			if(!ret){
				log.error(new StringBuilder("delete key:").append(key).append(", failed").toString());
			}
		} catch (MemcachedException e) {
			log.error(e);
			e.printStackTrace();
		} catch (TimeoutException e) {
			log.error(e);
			e.printStackTrace();
		} catch (InterruptedException e) {
			log.error(e);
			e.printStackTrace();
		}
	}

	public void destroy() {
		try {
			client.shutdown();
		} catch (IOException e) {
			log.error(e);
		}
	}

	/**
	 * Manual check: stores a value with a 5 s expiry, then reads it twice at about 2 s and once
	 * each at about 4, 6 and 8 s, so reads happen both before and after the expiry.
	 */
	public static void main(String[] args) throws Exception {
		XMemcached c = new XMemcached("10.10.9.62:11211");
		String key="c78e0cd5c7a2bc4b82552068c45d907b";
		c.put(key,"1",5);
		Thread.sleep(2000);
		System.out.println(c.get(key));
		System.out.println(c.get(key));
		Thread.sleep(2000);
		System.out.println(c.get(key));
		Thread.sleep(2000);
		System.out.println(c.get(key));
		Thread.sleep(2000);
		System.out.println(c.get(key));
		c.destroy();
	}
}
