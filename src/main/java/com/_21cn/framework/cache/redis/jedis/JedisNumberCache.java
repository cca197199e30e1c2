/*
 * Treats one Redis key as an integer counter. The incr and decr overloads run INCR, DECR, INCRBY
 * or DECRBY on a pooled connection and return the value after the change. Keys go to Jedis as
 * plain strings, not through the transcoder. On any exception the connection is returned as broken
 * and 0 is returned, so a failure looks the same as a counter at 0.
 */
package com._21cn.framework.cache.redis.jedis;

import com._21cn.framework.cache.redis.RedisNumber;

import java.util.List;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

public class JedisNumberCache extends JedisCache implements RedisNumber {

	/**
	 * Key used by every overload that has no key parameter.
	 */
	private String key = null;

	JedisNumberCache(final JedisPool pool, final String key) {
		super(pool);
		this.key = key;
	}
	
	@Override
	public long decr() {
		return decr(this.key);
	}

	@Override
	public long decr(long delta) {
		return decr(this.key, delta);
	}

	@Override
	public long decr(String key) {
		Jedis jedis = this.pool.getResource();
		try {
			// DECR treats a missing key as 0, so the first call returns -1. A non-integer value
			// makes Redis reply with an error, which is caught below.
			return jedis.decr(key);
		} catch (Exception ex) {
			this.pool.returnBrokenResource(jedis);
			jedis = null;
			ex.printStackTrace();
			this.log.error("redis decr() error ", ex);
			return 0L;
		} finally {
			if (jedis != null) this.pool.returnResource(jedis);
		}
	}

	@Override
	public long decr(String key, long delta) {
		Jedis jedis = this.pool.getResource();
		try {
			return jedis.decrBy(key, delta);
		} catch (Exception ex) {
			this.pool.returnBrokenResource(jedis);
			jedis = null;
			ex.printStackTrace();
			this.log.error("redis decrBy() error ", ex);
			return 0L;
		} finally {
			if (jedis != null) this.pool.returnResource(jedis);
		}
	}

	@Override
	public long incr() {
		return incr(this.key);
	}

	@Override
	public long incr(long delta) {
		return incr(this.key, delta);
	}

	@Override
	public long incr(String key) {
		Jedis jedis = this.pool.getResource();
		try {
			// INCR likewise starts a missing key from 0, so the first call returns 1; INCRBY with
			// delta 5 on a missing key returns 5.
			return jedis.incr(key);
		} catch (Exception ex) {
			this.pool.returnBrokenResource(jedis);
			jedis = null;
			ex.printStackTrace();
			this.log.error("redis incr() error ", ex);
			return 0L;
		} finally {
			if (jedis != null) this.pool.returnResource(jedis);
		}
	}

	@Override
	public long incr(String key, long delta) {
		Jedis jedis = this.pool.getResource();
		try {
			return jedis.incrBy(key, delta);
		} catch (Exception ex) {
			this.pool.returnBrokenResource(jedis);
			jedis = null;
			ex.printStackTrace();
			this.log.error("redis incrBy() error ", ex);
			return 0L;
		} finally {
			if (jedis != null) this.pool.returnResource(jedis);
		}
	}

	/**
	 * The sort overloads always pass alignByLeft false. Where no argument is given they use range
	 * 0 to -1, ascending order and no by or get pattern.
	 */
	@Override
	public List<?> sort() {
		return sort(this.key, 0, -1, true, false, null, null);
	}

	@Override
	public List<?> sort(int start, int end) {
		return sort(this.key, start, end, true, false, null, null);
	}

	@Override
	public List<?> sort(int start, int end, boolean asc) {
		return sort(this.key, start, end, asc, false, null, null);
	}

	@Override
	public List<?> sort(int start, int end, String by) {
		return sort(this.key, start, end, true, false, by, null);
	}

	@Override
	public List<?> sort(int start, int end, boolean asc, String get) {
		return sort(this.key, start, end, asc, false, null, get);
	}

}
