/*
 * Wraps Redis string commands (GETRANGE, SETRANGE, APPEND, STRLEN) over the inherited connection
 * pool. Each command comes in two forms: one uses the key bound at construction, and the other
 * takes an explicit key. The bound-key forms just forward to the explicit-key forms. Those borrow
 * a Jedis connection, run one command and give the connection back. On any exception the
 * connection is returned as broken, the error is logged and a fallback of null or 0 is returned
 * instead of rethrowing. So a 0 or null result may mean either an empty value or a failed call.
 */
package com._21cn.framework.cache.redis.jedis;

import com._21cn.framework.cache.redis.RedisString;

import java.util.List;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

public class JedisStringCache extends JedisCache implements RedisString {

	/**
	 * Key fixed at construction; every overload without a key argument, including the sort
	 * overloads, uses it.
	 */
	private String key = null;

	/**
	 * 构造函数
	 * 
	 * @param _pool
	 *            JedisPool
	 * @param _key
	 */
	JedisStringCache(JedisPool _pool, String _key) {
		super(_pool);
		key = _key;
	}

	@Override
	public String getRange( int startOffset,  int endOffset) {
        
		return getRange( key,startOffset,endOffset);
	}

	@Override
	public String getRange( String key,  int startOffset,  int endOffset) {
        
		Jedis _jedis = pool.getResource();
		try {
			return _jedis.getrange( key, startOffset, endOffset);
		} catch (Exception fe) {
			pool.returnBrokenResource(_jedis);
			// Cleared so that the finally block does not also hand this connection back as healthy
			// after it was already returned as broken.
			_jedis = null;
			fe.printStackTrace();
			log.error("redis getrange() error ", fe);
		} finally {
			if (_jedis != null) this.pool.returnResource(_jedis);
		}

		// Reached only when the command threw, so null here stands for a failed call.
		return null;
	}

	@Override
	public long setRange( int offset,  String value) {
        
		return setRange( key,offset,value);
	}

	@Override
	public long setRange( String key,  int offset,  String value) {
        
		Jedis _jedis = pool.getResource();
		try {
			return _jedis.setrange( key, offset, value);
		} catch (Exception fe) {
			pool.returnBrokenResource(_jedis);
			_jedis = null;
			fe.printStackTrace();
			log.error("redis setRange() error ", fe);
		} finally {
			if (_jedis != null) this.pool.returnResource(_jedis);
		}

		return 0;
	}

	@Override
	public long append( String value) {
        
		return append( key,value);
	}

	@Override
	public long append( String key,  String value) {
        
		Jedis _jedis = pool.getResource();
		try {
			return _jedis.append( key, value);
		} catch (Exception fe) {
			pool.returnBrokenResource(_jedis);
			_jedis = null;
			fe.printStackTrace();
			log.error("redis append() error ", fe);
		} finally {
			if (_jedis != null) this.pool.returnResource(_jedis);
		}

		return 0;
	}

	@Override
	public long getLength() {
        
		return getLength( key);
	}

	@Override
	public long getLength( String key) {
        
		Jedis _jedis = pool.getResource();
		try {
			return _jedis.strlen( key);
		} catch (Exception fe) {
			pool.returnBrokenResource(_jedis);
			_jedis = null;
			fe.printStackTrace();
			log.error("redis strlen() error ", fe);
		} finally {
			if (_jedis != null) this.pool.returnResource(_jedis);
		}

		return 0;
	}
	/**
	 * The sort overloads pass the bound key and sort by text, ascending unless the caller says
	 * otherwise.
	 */
	@Override
	public List<?> sort() {
		return this.sort(key, 0, -1, true, true, null, null);
	}
	@Override
	public List<?> sort(int start, int end) {
		return this.sort(key, start, end, true, true, null, null);
	}
	@Override
	public List<?> sort(int start, int end, boolean asc) {
		return this.sort(key, start, end, asc, true, null, null);
	}
	@Override
	public List<?> sort(int start, int end, String by) {
		return this.sort(key, start, end, true, true, by, null);
	}
	@Override
	public List<?> sort(int start, int end, boolean alignByASC, String get) {
		// alignByASC goes into the ascending flag, and the get pattern is passed while the by
		// pattern stays null.
		return this.sort(key, start, end, alignByASC, true, null, get);
	}
}
