/*
 * Wraps one Redis list, named by the key given at construction, as a cache of objects: values are
 * encoded to bytes by the inherited transcoder before each list command and decoded on the way
 * back. Each overload without a key argument forwards to a keyed variant with the bound key, so
 * one instance can also act on any other list. Every keyed method borrows a connection from the
 * pool, runs one Jedis command and returns the connection. On any exception it hands the
 * connection back as broken, logs, and returns a fallback (0, null, "fail", an empty list or an
 * empty map) instead of throwing. Sorting is delegated to the inherited sort with fixed defaults.
 */
package com._21cn.framework.cache.redis.jedis;

import com._21cn.framework.cache.redis.RedisList;
import com._21cn.framework.cache.redis.Transcoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import redis.clients.jedis.BinaryClient;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

public class JedisListCache extends JedisCache implements RedisList {

	/**
	 * List key used by every overload that takes no key argument; set once in a constructor.
	 */
	private String key = null;

	/**
	 * Leaves the transcoder choice to the one-argument superclass constructor.
	 */
	JedisListCache(final JedisPool pool, final String key) {
		super(pool);
		this.key = key;
	}

	JedisListCache(final JedisPool pool,
			final Transcoder<Object> transcoder, final String key) {
		super(pool, transcoder);
		this.key = key;
	}

	@Override
	public long push(Object... values) {
		// Plain push adds at the head (LPUSH) and rightPush at the tail (RPUSH); both create the
		// list when it is absent.
		return push(true, false, values);
	}

	@Override
	public long rightPush(Object... values) {
		return push(false, false, values);
	}

	@Override
	public long push(boolean left, boolean onlyIfExist, Object... values) {
		return push(this.key, left, onlyIfExist, values);
	}

	@Override
	public long push(String key, boolean left, boolean onlyIfExist,
			Object... values) {
		Jedis jedis = this.pool.getResource();
		try {
			// Null or empty varargs return 0 without sending a command; the connection borrowed
			// above is still returned in finally.
			if (values == null || values.length == 0) {
				return 0;
			}
			byte[] keyBytes = this.transcoder.getKeyBytes(key);
			// The unconditional path sends all values in one LPUSH/RPUSH, so the reply is the list
			// length after the whole batch; for example, pushing 3 values onto a 2-element list
			// returns 5.
			if (!onlyIfExist) {
				byte[][] valueBytes = new byte[values.length][];
				int i = 0;
				for (Object value : values) {
					valueBytes[i++] = this.transcoder.encode(value);
				}
				return left ? jedis.lpush(keyBytes, valueBytes) : jedis
						.rpush(keyBytes, valueBytes);
			} else {
				// Values are sent one LPUSHX/RPUSHX at a time and only the last reply is kept. If
				// the key does not exist, each call pushes nothing and returns 0.
				long length = 0;
				for (Object value : values) {
					byte[] valueBytes = this.transcoder.encode(value);
					length = left ? jedis.lpushx(keyBytes, valueBytes) : jedis.rpushx(
							keyBytes, valueBytes);
				}
				return length;
			}
		} catch (Exception ex) {
			// Returning the connection as broken and nulling the local keeps the finally block
			// from also returning it as healthy.
			this.pool.returnBrokenResource(jedis);
			jedis = null;
			ex.printStackTrace();
			this.log.error("redis push error ", ex);
			return 0L;
		} finally {
			if (jedis != null) this.pool.returnResource(jedis);
		}
	}

	@Override
	public Object pop() {
		return pop(this.key, true);
	}

	@Override
	public Object pop(int timeoutSeconds) {
		// Blocks on this list only, so the map holds at most this key; on a timeout the map is
		// empty and get yields null.
		return pop(timeoutSeconds, true, this.key).get(this.key);
	}

	@Override
	public Object rightPop() {
		return pop(this.key, false);
	}

	@Override
	public Object rightPop(int timeoutSeconds) {
		return pop(timeoutSeconds, false, this.key).get(this.key);
	}

	@Override
	public Object pop(String key, boolean left) {
		Jedis jedis = this.pool.getResource();
		try {
			byte[] keyBytes = this.transcoder.getKeyBytes(key);
			// An empty or missing list makes LPOP/RPOP return null, and that null is passed
			// straight to the transcoder.
			return left ? this.transcoder.decode(jedis.lpop(keyBytes))
					: this.transcoder.decode(jedis.rpop(keyBytes));
		} catch (Exception ex) {
			this.pool.returnBrokenResource(jedis);
			jedis = null;
			ex.printStackTrace();
			this.log.error("redis pop error ", ex);
			return null;
		} finally {
			if (jedis != null) this.pool.returnResource(jedis);
		}
	}

	@Override
	public Map<String, ?> pop(int timeoutSeconds, boolean left, String... keys) {
		Jedis jedis = this.pool.getResource();
		// Created before the try, so errors and timeouts both return an empty map rather than
		// null.
		Map<String, Object> map = new HashMap<String, Object>();
		try {
			byte[][] keyBytes = this.transcoder.getKeyBytes(keys);
			List<byte[]> ret = null;
			if (left) {
				ret = jedis.blpop(timeoutSeconds, keyBytes);
			} else {
				ret = jedis.brpop(timeoutSeconds, keyBytes);
			}
			// The BLPOP/BRPOP reply is [key, value]: element 0 names the list that served the pop
			// and element 1 holds the popped bytes. With several keys, the first non-empty list in
			// argument order is popped, so the map holds at most one entry.
			if (ret != null && ret.size() > 0) {
				String key = this.transcoder.getKeyString(ret.get(0));
				if (ret.size() > 1) {
					Object value = this.transcoder.decode(ret.get(1));
					map.put(key, value);
				}
			}
		} catch (Exception ex) {
			this.pool.returnBrokenResource(jedis);
			jedis = null;
			ex.printStackTrace();
			this.log.error("redis pop error ", ex);
		} finally {
			if (jedis != null) this.pool.returnResource(jedis);
		}
		return map;
	}

	@Override
	public Object rightPopAndLeftPush(String sourceKey, String destKey) {
		// A timeout of -1 selects the non-blocking RPOPLPUSH branch below.
		return this.rightPopAndLeftPush(-1, sourceKey, destKey);
	}

	@Override
	public Object rightPopAndLeftPush(String destKey) {
		return this.rightPopAndLeftPush(-1, this.key, destKey);
	}

	@Override
	public Object rightPopAndLeftPush(int timeout, String destKey) {
		return this.rightPopAndLeftPush(timeout, this.key, destKey);
	}

	@Override
	public Object rightPopAndLeftPush(int timeout, String sourceKey,
			String destKey) {
		Jedis jedis = this.pool.getResource();
		try {
			byte[] sourceKeyBytes = this.transcoder.getKeyBytes(sourceKey);
			byte[] destKeyBytes = this.transcoder.getKeyBytes(destKey);
			byte[] ret = null;
			// A timeout of 0 or more blocks in BRPOPLPUSH, where 0 means wait indefinitely. A
			// negative timeout uses RPOPLPUSH, which returns null at once for an empty source. The
			// popped tail element moves atomically to the head of destKey and is also returned.
			if (timeout >= 0) {
				ret = jedis.brpoplpush(sourceKeyBytes, destKeyBytes, timeout);
			} else {
				ret = jedis.rpoplpush(sourceKeyBytes, destKeyBytes);
			}
			if (ret == null) {
				return null;
			} else {
				return this.transcoder.decode(ret);
			}
		} catch (Exception ex) {
			this.pool.returnBrokenResource(jedis);
			jedis = null;
			ex.printStackTrace();
			this.log.error("redis rpoplpush error ", ex);
			return null;
		} finally {
			if (jedis != null) this.pool.returnResource(jedis);
		}
	}

	@Override
	public Object get(int index) {
		return get(this.key, index);
	}

	@Override
	public Object get(String key, int index) {
		Jedis jedis = this.pool.getResource();
		try {
			byte[] keyBytes = this.transcoder.getKeyBytes(key);
			// LINDEX accepts negative indexes counted from the tail, so -1 is the last element; an
			// index out of range gives null.
			return this.transcoder.decode(jedis.lindex(keyBytes, index));
		} catch (Exception ex) {
			this.pool.returnBrokenResource(jedis);
			jedis = null;
			ex.printStackTrace();
			this.log.error("redis lindex error ", ex);
			return null;
		} finally {
			if (jedis != null) this.pool.returnResource(jedis);
		}
	}

	@Override
	public long remove(int count, Object value) {
		return remove(this.key, count, value);
	}

	@Override
	public long remove(String key, int count, Object value) {
		Jedis jedis = this.pool.getResource();
		try {
			// A positive count removes matches starting from the head, a negative count from the
			// tail, and 0 removes all matches. A value matches only if it encodes to the same
			// bytes as the stored element. Returns the number removed.
			return jedis.lrem(this.transcoder.getKeyBytes(key), count, this.transcoder.encode(value));
		} catch (Exception ex) {
			this.pool.returnBrokenResource(jedis);
			jedis = null;
			ex.printStackTrace();
			this.log.error("redis lrem error ", ex);
			return 0L;
		} finally {
			if (jedis != null) this.pool.returnResource(jedis);
		}
	}

	@Override
	public String set(int index, Object value) {
		return set(this.key, index, value);
	}

	@Override
	public String set(String key, int index, Object value) {
		Jedis jedis = this.pool.getResource();
		try {
			// Returns the Redis status reply on success and "fail" when the command throws, for
			// example when the index is out of range.
			return jedis.lset(this.transcoder.getKeyBytes(key), index, this.transcoder.encode(value));
		} catch (Exception ex) {
			this.pool.returnBrokenResource(jedis);
			jedis = null;
			ex.printStackTrace();
			this.log.error("redis lset error ", ex);
			return "fail";
		} finally {
			if (jedis != null) this.pool.returnResource(jedis);
		}
	}

	@Override
	public long insert(boolean before, Object pivot, Object value) {
		return insert(this.key, before, pivot, value);
	}

	@Override
	public long insert(String key, boolean before, Object pivot, Object value) {
		Jedis jedis = this.pool.getResource();
		try {
			byte[] keyBytes = this.transcoder.getKeyBytes(key);
			byte[] pivotBytes = this.transcoder.encode(pivot);
			byte[] valueBytes = this.transcoder.encode(value);
			// LINSERT returns the new length, -1 when the pivot is not in the list, and 0 when the
			// key does not exist; the catch also returns 0.
			if (before) {
				return jedis.linsert(keyBytes, BinaryClient.LIST_POSITION.BEFORE, pivotBytes, valueBytes);
			} else {
				return jedis.linsert(keyBytes, BinaryClient.LIST_POSITION.AFTER, pivotBytes, valueBytes);
			}
		} catch (Exception ex) {
			this.pool.returnBrokenResource(jedis);
			jedis = null;
			ex.printStackTrace();
			this.log.error("redis linsert error ", ex);
			return 0L;
		} finally {
			if (jedis != null) this.pool.returnResource(jedis);
		}
	}

	@Override
	public long size() {
		return size(this.key);
	}

	@Override
	public long size(String key) {
		Jedis jedis = this.pool.getResource();
		try {
			byte[] keyBytes = this.transcoder.getKeyBytes(key);
			// LLEN returns 0 for a missing key, which is also the value returned on error.
			return jedis.llen(keyBytes);
		} catch (Exception ex) {
			this.pool.returnBrokenResource(jedis);
			jedis = null;
			ex.printStackTrace();
			this.log.error("redis llen error ", ex);
			return 0L;
		} finally {
			if (jedis != null) this.pool.returnResource(jedis);
		}
	}

	@Override
	public List<?> page(int pageNo, int pageSize) {
		return page(this.key, pageNo, pageSize);
	}

	@Override
	public List<?> page(String key, int pageNo, int pageSize) {
		// Page numbers of 1 or less, including zero and negatives, all give the first page. For
		// example, pageNo 3 with pageSize 10 gives range(20, 29); LRANGE's end is inclusive.
		int start = pageNo <= 1 ? 0 : (pageNo - 1) * pageSize;
		// With pageSize 10, pageNo 1 gives range(0, 9). A pageSize of 0 on the first page gives
		// range(0, -1), which LRANGE reads as the whole list.
		int end = (pageNo <= 1? pageSize : pageNo * pageSize) - 1;
		return range(key, start, end);
	}

	@Override
	public List<?> range(int start, int end) {
		return range(this.key, start, end);
	}

	@Override
	public List<?> range(String key, int start, int end) {
		Jedis jedis = this.pool.getResource();
		// Starts as an empty list, so a failed call returns an empty list rather than null; on
		// success it is replaced by the converted LRANGE result.
		List<?> result = new ArrayList();
		try {
			List<byte[]> bytesList = jedis.lrange(this.transcoder.getKeyBytes(key), start, end);
			result = convertBytesList(bytesList);
		} catch (Exception ex) {
			this.pool.returnBrokenResource(jedis);
			jedis = null;
			ex.printStackTrace();
			this.log.error("redis lrange error ", ex);
		} finally {
			if (jedis != null) this.pool.returnResource(jedis);
		}
		return result;
	}

	@Override
	public String trim(int start, int end) {
		return trim(this.key, start, end);
	}

	@Override
	public String trim(String key, int start, int end) {
		Jedis jedis = this.pool.getResource();
		try {
			// LTRIM keeps only the elements from start to end inclusive, with negatives counted
			// from the tail, and deletes the rest.
			return jedis.ltrim(this.transcoder.getKeyBytes(key), start, end);
		} catch (Exception ex) {
			this.pool.returnBrokenResource(jedis);
			jedis = null;
			ex.printStackTrace();
			this.log.error("redis ltrim error ", ex);
			return "fail";
		} finally {
			if (jedis != null) this.pool.returnResource(jedis);
		}
	}

	@Override
	public List<?> sort() {
		// The sort overloads without a key fill the defaults: range 0 to -1, ascending,
		// alignByLeft false, and no by or get pattern. Each overrides only the arguments it takes.
		return sort(this.key, 0, -1, true, false, null, null);
	}

	@Override
	public List<?> sort(int start, int end) {
		return sort(this.key, start, end, true, false, null, null);
	}

	@Override
	public List<?> sort(int start, int end, boolean asc, boolean alignByLeft) {
		return sort(this.key, start, end, asc, alignByLeft, null, null);
	}

	@Override
	public List<?> sort(int start, int end, String by) {
		return sort(this.key, start, end, true, false, by, null);
	}

	@Override
	public List<?> sort(int start, int end, boolean asc, boolean alignByLeft,
			String get) {
		return sort(this.key, start, end, asc, alignByLeft, null, get);
	}

}
