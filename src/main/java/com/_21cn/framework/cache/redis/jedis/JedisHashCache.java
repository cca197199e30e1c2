/*
 * Runs commands on a Redis hash bound to one key, reusing the pool handling and fallback values of
 * JedisCache. Each single-argument method forwards to an overload that takes an explicit key, so
 * one object can also reach other hashes. Field names and values go through the transcoder in the
 * write, get, bulk-get, members and values methods. hdel, hexists, hincrBy, hlen and hkeys pass
 * key and fields to the String overloads of Jedis unchanged.
 */
package com._21cn.framework.cache.redis.jedis;

import com._21cn.framework.cache.redis.RedisHash;
import com._21cn.framework.cache.redis.Transcoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

public class JedisHashCache extends JedisCache implements RedisHash {

	/**
	 * The hash that the overloads without a key act on.
	 */
	private String key = null;

	/**
	 * Package-private, so callers reach it through JedisCache.getRedisHash; this form keeps the
	 * default transcoder.
	 */
	JedisHashCache(JedisPool pool, String key) {
		super(pool);
		this.key = key;
	}

    JedisHashCache(JedisPool pool, Transcoder<Object> transcoder, String key)
    {
        super(pool, transcoder);
        this.key = key;
    }
	
	@Override
	public long setValue(String field, Object value) {
		return setValue(key, field, value, false);
	}

	@Override
	public long setValueIfNotExist(String field, Object value) {
		return setValue(key, field, value, true);
	}

	@Override
	public long setValue(String key, String field, Object value) {
		return setValue(key, field, value, false);
	}

	@Override
	public long setValue(String key, String field, Object value, boolean forceNewNotExist) {
		Jedis jedis = pool.getResource();
		try {
			byte[] keyBytes = transcoder.getKeyBytes(key);
			byte[] fieldBytes = transcoder.getKeyBytes(field);
			byte[] valueBytes = transcoder.encode(value);
			if (forceNewNotExist) {
				return jedis.hsetnx(keyBytes, fieldBytes, valueBytes);
			} else {
				return jedis.hset(keyBytes, fieldBytes, valueBytes);
			}
		} catch (Exception x) {
			pool.returnBrokenResource(jedis);
			jedis = null;
			x.printStackTrace();
			log.error("redis hset() error ", x);
		} finally {
			if (jedis != null) pool.returnResource(jedis);
		}
		return 0;
	}

	@Override
	public String setValue(Map<String, ?> members) {
		return setValue(key, members);
	}

	@Override
	public String setValue(String key, Map<String, ?> members) {
		Jedis jedis = pool.getResource();
		try {
			byte[] keyBytes = transcoder.getKeyBytes(key);
			// HMSET writes every entry in one command; its status reply is returned, and "fail" on
			// error.
			return jedis.hmset(keyBytes, convertObjectMap(members));
		} catch (Exception x) {
			pool.returnBrokenResource(jedis);
			jedis = null;
			x.printStackTrace();
			log.error("redis hmset() error ", x);
		} finally {
			if (jedis != null) pool.returnResource(jedis);
		}
		return "fail";
	}

	private Map<byte[], byte[]> convertObjectMap(Map<String, ?> members) {
		Map<byte[], byte[]> result = new HashMap<byte[], byte[]>();
		for (Map.Entry<String, ?> entry : members.entrySet()) {
			result.put(transcoder.getKeyBytes(entry.getKey()), transcoder.encode(entry.getValue()));
		}
		return result;
	}

	@Override
	public long remove(String[] fields) {
		return remove(key, fields);
	}

	@Override
	public long remove(String key, String[] fields) {
		Jedis jedis = pool.getResource();
		try {
			// Null or empty fields return 0 without sending HDEL, which needs at least one field;
			// the finally block still returns the borrowed connection.
			if (fields == null || fields.length == 0)
				return 0;
			return jedis.hdel(key, fields);
		} catch (Exception x) {
			pool.returnBrokenResource(jedis);
			jedis = null;
			x.printStackTrace();
			log.error("redis hdel() error ", x);
		} finally {
			if (jedis != null) pool.returnResource(jedis);
		}
		return 0;
	}

	@Override
	public boolean contains(String field) {
		return contains(key, field);
	}

	@Override
	public boolean contains(String key, String field) {
		Jedis jedis = pool.getResource();
		try {
			return jedis.hexists(key, field);
		} catch (Exception x) {
			pool.returnBrokenResource(jedis);
			jedis = null;
			x.printStackTrace();
			log.error("redis hexists() error ", x);
		} finally {
			if (jedis != null) pool.returnResource(jedis);
		}
		return false;
	}

	@Override
	public Object getValue(String field) {
		return getValue(key, field);
	}

	@Override
	public Object getValue(String key, String field) {
		Jedis jedis = pool.getResource();
		try {
			return transcoder.decode(jedis.hget(transcoder.getKeyBytes(key), transcoder.getKeyBytes(field)));
		} catch (Exception x) {
			pool.returnBrokenResource(jedis);
			jedis = null;
			x.printStackTrace();
			log.error("redis hget() error ", x);
		} finally {
			if (jedis != null) pool.returnResource(jedis);
		}
		return null;
	}

	@Override
	public Map<String, ?> multiGetValue(String[] fields) {
		return multiGetValue(key, fields);
	}

	@Override
	public Map<String, ?> multiGetValue(String key, String[] fields) {
		Jedis jedis = pool.getResource();
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		try {
			// HMGET replies in field order with nil for absent fields, so list.get(i) pairs with
			// fields[i], and the LinkedHashMap keeps that order.
			List<byte[]> bytesList = jedis.hmget(transcoder.getKeyBytes(key), transcoder.getKeyBytes(fields));
			List<?> list = convertBytesList(bytesList);
			for (int i = 0; i < fields.length; i++) {
				result.put(fields[i], list.get(i));
			}
			return result;
		} catch (Exception x) {
			pool.returnBrokenResource(jedis);
			jedis = null;
			x.printStackTrace();
			log.error("redis hmget error ", x);
		} finally {
			if (jedis != null) pool.returnResource(jedis);
		}
		// After a failure this holds whatever was filled before it, normally nothing.
		return result;
	}

	@Override
	public long incrValue(String field, long value) {
		return incrValue(key, field, value);
	}

	@Override
	public long incrValue(String key, String field, long value) {
		Jedis jedis = pool.getResource();
		try {
			// HINCRBY starts a missing field at 0 and returns the new total; a failure also
			// returns 0.
			return jedis.hincrBy(key, field, value);
		} catch (Exception x) {
			pool.returnBrokenResource(jedis);
			jedis = null;
			x.printStackTrace();
			log.error("redis hincrBy() error ", x);
		} finally {
			if (jedis != null) pool.returnResource(jedis);
		}
		return 0;
	}

	@Override
	public long size() {
		return size(key);
	}

	@Override
	public long size(String key) {
		Jedis jedis = pool.getResource();
		try {
			// Returns the field count, 0 for a missing key and also 0 on failure.
			return jedis.hlen(key);
		} catch (Exception x) {
			pool.returnBrokenResource(jedis);
			jedis = null;
			x.printStackTrace();
			log.error("redis hlen() error ", x);
		} finally {
			if (jedis != null) pool.returnResource(jedis);
		}
		return 0;
	}

	@Override
	public Map<String, ?> members() {
		return members(key);
	}

	@Override
	public Map<String, ?> members(String key) {
		Jedis jedis = pool.getResource();
		try {
			// HGETALL returns every field and value, and convertByteMap decodes them.
			Map<byte[], byte[]> bytesMap = jedis.hgetAll(transcoder.getKeyBytes(key));
			return convertByteMap(bytesMap);
		} catch (Exception x) {
			pool.returnBrokenResource(jedis);
			jedis = null;
			x.printStackTrace();
			log.error("redis hgetAll error ", x);
		} finally {
			if (jedis != null) pool.returnResource(jedis);
		}
		return new HashMap<String, Object>();
	}

	private Map<String, Object> convertByteMap(Map<byte[], byte[]> members) {
		// getKeyString turns field names back into strings and decode turns values back into
		// objects, in the iteration order of the returned map.
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		for (Map.Entry<byte[], byte[]> entry : members.entrySet()) {
			result.put(transcoder.getKeyString(entry.getKey()), transcoder.decode(entry.getValue()));
		}
		return result;
	}

	@Override
	public Set<String> getFieldSet() {
		return getFieldSet(key);
	}

	@Override
	public Set<String> getFieldSet(String key) {
		Jedis jedis = pool.getResource();
		try {
			// Field names come back as plain strings, and an empty HashSet is returned on failure.
			return jedis.hkeys(key);
		} catch (Exception x) {
			pool.returnBrokenResource(jedis);
			jedis = null;
			x.printStackTrace();
			log.error("redis hkeys error ", x);
		} finally {
			if (jedis != null) pool.returnResource(jedis);
		}
		return new HashSet<String>();
	}

	@Override
	public List<?> getValueList() {
		return getValueList(key);
	}

	@Override
	public List<?> getValueList(String key) {
		Jedis jedis = pool.getResource();
		try {
			// Values come back decoded with the transcoder, and an empty list is returned on
			// failure.
			return convertBytesList(jedis.hvals(transcoder.getKeyBytes(key)));
		} catch (Exception x) {
			pool.returnBrokenResource(jedis);
			jedis = null;
			x.printStackTrace();
			log.error("redis hvals error ", x);
		} finally {
			if (jedis != null) pool.returnResource(jedis);
		}
		return new ArrayList<Object>();
	}

}
