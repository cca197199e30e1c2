/*
 * Reads and writes single bits of Redis values through a pooled Jedis connection. The offset-only
 * overloads reuse the key given at construction. Each keyed call borrows a connection, hands it
 * back as broken on any exception, and otherwise returns it normally in finally.
 */
package com._21cn.framework.cache.redis.jedis;

import com._21cn.framework.cache.redis.RedisBit;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

public class JedisBitCache extends JedisCache implements RedisBit {
	private String key = null;

	JedisBitCache(final JedisPool pool,  String key) {
		super(pool);
		this.key = key;
	}

	@Override
	public boolean setBit(int offset, boolean value) {
		return setBit(this.key, offset, value);
	}

	@Override
	public boolean setBit(String key, int offset, boolean value) {
		Jedis jedis = pool.getResource();
		try {
			// Redis SETBIT replies with the bit's previous value, so that is what this returns.
			return jedis.setbit(key, offset, value);
		} catch (Exception e) {
			pool.returnBrokenResource(jedis);
			// Nulling the connection stops the finally block from returning it a second time.
			jedis = null;
			e.printStackTrace();
			log.error("redis setbit() error ", e);
			// A failure also yields false, the same result as a clear bit.
			return false;
		} finally {
			if (jedis != null) pool.returnResource(jedis);
		}
	}

	@Override
	public boolean getBit(int offset) {
		return getBit(this.key, offset);
	}

	@Override
	public boolean getBit(String key, int offset) {
		Jedis jedis = pool.getResource();
		try {
			return jedis.getbit(key, offset);
		} catch (Exception e) {
			pool.returnBrokenResource(jedis);
			jedis = null;
			e.printStackTrace();
			log.error("redis getbit() error ", e);
			return false;
		} finally {
			if (jedis != null) pool.returnResource(jedis);
		}
	}

}
