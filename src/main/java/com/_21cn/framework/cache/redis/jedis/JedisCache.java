/*
 * Runs a Redis cache over a Jedis connection pool. Each operation borrows one connection, turns
 * the String key into bytes and the value to or from bytes through the transcoder field, runs one
 * or a few commands, and gives the connection back. On any exception the connection is returned as
 * broken, the error is logged, and a fallback value (null, 0, false, "fail", "none" or an empty
 * collection) comes back instead of a thrown exception. The factory methods hand out views bound
 * to one key that share this pool, and a pool must be set before any operation.
 */
package com._21cn.framework.cache.redis.jedis;

import com._21cn.framework.cache.Cache;
import com._21cn.framework.cache.redis.RedisCache;
import com._21cn.framework.cache.redis.RedisMessageReceiver;
import com._21cn.framework.cache.redis.StringTranscoder;
import com._21cn.framework.cache.redis.Transcoder;
import com._21cn.framework.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.SortingParams;

public class JedisCache implements RedisCache {

	protected Logger log = Logger.getLogger(getClass());
	protected JedisPool pool;
	/**
	 * Converts every key and value to and from bytes; it is read on each call, so setTranscoder
	 * affects later calls at once.
	 */
	protected Transcoder<Object> transcoder = StringTranscoder.getDefaultinstance();

	/**
	 * Leaves pool null, so setPool must run before any operation, since each one starts with
	 * pool.getResource().
	 */
	public JedisCache() {
	}

	public JedisCache(JedisPool pool) {
		this.pool = pool;
	}

    public JedisCache(JedisPool pool, Transcoder<Object> transcoder)
    {
        super();
        this.pool = pool;
        this.transcoder = transcoder;
    }

    @Override
	public Object get(String key) {
		Jedis jedis = pool.getResource();
		try {
			return transcoder.decode(jedis.get(transcoder.getKeyBytes(key)));
		} catch (Exception x) {
			// The connection must go back exactly once: the catch returns it as broken and nulls
			// the local so the finally block skips returnResource.
			pool.returnBrokenResource(jedis);
			jedis = null;
			x.printStackTrace();
			log.error("redis get() error ", x);
		} finally {
			if (jedis != null) pool.returnResource(jedis);
		}
		// Reached only after a failure, so a failed read also yields null.
		return null;
	}

	@Override
	public List<?> multiGet(String... key) {
		Jedis jedis = pool.getResource();
		try {
			// MGET replies in key order, and convertBytesList decodes each reply, nil replies for
			// missing keys included, so position i matches key i.
			return convertBytesList(jedis.mget(transcoder.getKeyBytes(key)));
		} catch (Exception x) {
			pool.returnBrokenResource(jedis);
			jedis = null;
			x.printStackTrace();
			log.error("redis mget() error ", x);
		} finally {
			if (jedis != null) pool.returnResource(jedis);
		}
		return null;
	}

	@Override
	public boolean contains(String key) {
		Jedis jedis = pool.getResource();
		// Starts false, so a failure reads as an absent key.
		boolean result = false;
		try {
			result = jedis.exists(transcoder.getKeyBytes(key));
		} catch (Exception x) {
			pool.returnBrokenResource(jedis);
			jedis = null;
			x.printStackTrace();
			log.error("redis exists() error ", x);
		} finally {
			if (jedis != null) pool.returnResource(jedis);
		}
		return result;
	}

	@Override
	public void put(String key, Object value) {
		set(key, value, true);
	}

	@Override
    public long set(String key, Object value, boolean persist)
    {
        Jedis jedis = pool.getResource();
        try
        {
            // SET clears the expiry; unless persist is asked, the key keeps the time it had left.
            // A failure reports 0.
            byte[] keyBytes = transcoder.getKeyBytes(key);
            // The TTL is read before SET erases it. For example, a key with 30 seconds left is
            // re-armed with expire(30) after the write, while -1 (no expiry) or -2 (missing key)
            // leaves the new value without expiry.
            long ttl = persist ? -1 : jedis.ttl(keyBytes);
            jedis.set(keyBytes, transcoder.encode(value));
            if (ttl > 0)
            {
                jedis.expire(keyBytes, (int) ttl);
            }
        }
        catch (Exception x)
        {
            pool.returnBrokenResource(jedis);
            jedis = null;
            x.printStackTrace();
            log.error("redis set() error ", x);
            return 0;
        }
        finally
        {
            if (jedis != null) pool.returnResource(jedis);
        }
        return 1;
    }

	@Override
	public long multiSet(String[] keys, Object[] values) {
		// Passes persist=true, so MSET clears any expiries the keys had.
		return multiSet(keys, values, true);
	}

	@Override
	public long multiSet(String[] keys, Object[] values, boolean persist) {
		// Null or mismatched arrays are rejected with 0 before a connection is borrowed.
		if (keys == null || values == null || (keys.length != values.length)) {
			log.error("invalid param :" + "keys:" + keys + ",values:" + values);
			return 0;
		}
		Jedis jedis = pool.getResource();
		try {
			// keys and values interleaved as key1, value1, key2, value2, ...
			byte[] ret[] = new byte[keys.length * 2][];
			long[] ttls = new long[keys.length];
			for (int i = 0; i < keys.length; i++) {
				ret[2 * i] = transcoder.getKeyBytes(keys[i]);
				ret[2 * i + 1] = transcoder.encode(values[i]);
				// When persist is false, this costs one TTL round trip per key, all taken before
				// MSET overwrites them.
				ttls[i] = persist ? -1 : jedis.ttl(ret[2 * i]);
			}
			// MSET clears the expiries; unless persist is asked, each key keeps the time it had left.
			jedis.mset(ret);
			// Only keys that had time left get it back; keys at -1 or -2 stay without expiry.
			for (int i = 0; i < keys.length; i++) {
				if (ttls[i] > 0) {
					jedis.expire(ret[2 * i], (int) ttls[i]);
				}
			}
			return 1;
		} catch (Exception x) {
			pool.returnBrokenResource(jedis);
			jedis = null;
			x.printStackTrace();
			log.error("redis mset() error ", x);
			return 0;
		} finally {
			if (jedis != null) pool.returnResource(jedis);
		}
	}

	@Override
	public Object getAndSet(String key, Object newValue) {
		Jedis jedis = pool.getResource();
		try {
			// Returns the previous value decoded; GETSET, like SET, drops any expiry on the key.
			return transcoder.decode(jedis.getSet(transcoder.getKeyBytes(key), transcoder.encode(newValue)));
		} catch (Exception x) {
			pool.returnBrokenResource(jedis);
			jedis = null;
			x.printStackTrace();
			log.error("redis getAndSet error ", x);
		} finally {
			if (jedis != null) pool.returnResource(jedis);
		}
		return null;
	}

	@Override
	public void put(String key, Object value, int expireSeconds) {
		Jedis jedis = pool.getResource();
		try {
			// 0 or less never expires, as in the other caches.
			if (expireSeconds > 0) {
				// SETEX writes the value and its expiry in one command.
				jedis.setex(transcoder.getKeyBytes(key), expireSeconds, transcoder.encode(value));
			} else {
				jedis.set(transcoder.getKeyBytes(key), transcoder.encode(value));
			}
		} catch (Exception x) {
			pool.returnBrokenResource(jedis);
			jedis = null;
			x.printStackTrace();
			log.error("redis setex() error ", x);
		} finally {
			if (jedis != null) pool.returnResource(jedis);
		}
	}

	@Override
	public void remove(String key) {
		Jedis jedis = pool.getResource();
		try {
			jedis.del(transcoder.getKeyBytes(key));
		} catch (Exception x) {
			pool.returnBrokenResource(jedis);
			jedis = null;
			x.printStackTrace();
			log.error("redis del() error ", x);
		} finally {
			if (jedis != null) pool.returnResource(jedis);
		}
	}

	@Override
	public long getTTLSeconds(String key) {
		Jedis jedis = pool.getResource();
		try {
			// Passes TTL through: seconds left, or a negative value for no expiry or a missing
			// key. A failure returns 0, which looks the same as a key with no time left.
			return jedis.ttl(transcoder.getKeyBytes(key));
		} catch (Exception x) {
			pool.returnBrokenResource(jedis);
			jedis = null;
			log.error("redis ttl() error ", x);
			x.printStackTrace();
			return 0;
		} finally {
			if (jedis != null) pool.returnResource(jedis);
		}
	}

	@Override
	public long setPersist(String key) {
		// -1 takes the PERSIST branch of setTTLSeconds.
		return setTTLSeconds(key, -1);
	}

	@Override
	public long setTTLSeconds(String key, int seconds) {
		Jedis jedis = pool.getResource();
		try {
			// Any negative count removes the expiry, while 0 goes to EXPIRE, which in Redis
			// deletes the key at once. Both commands reply 1 on a change and 0 otherwise.
			if (seconds < 0) {
				return jedis.persist(transcoder.getKeyBytes(key));
			} else {
				return jedis.expire(transcoder.getKeyBytes(key), seconds);
			}
		} catch (Exception x) {
			pool.returnBrokenResource(jedis);
			jedis = null;
			log.error("redis ttl() error ", x);
			x.printStackTrace();
			return 0;
		} finally {
			if (jedis != null) pool.returnResource(jedis);
		}
	}

	@Override
	public long setExpireTime(String key, Date expireTime) {
		Jedis jedis = pool.getResource();
		try {
			// A null date or the epoch itself means no expiry. Otherwise milliseconds are cut to
			// whole Unix seconds, so 1500 ms becomes 1.
			if (expireTime == null || expireTime.getTime() == 0) {
				return jedis.persist(transcoder.getKeyBytes(key));
			}
			return jedis.expireAt(transcoder.getKeyBytes(key), expireTime.getTime() / 1000);
		} catch (Exception x) {
			pool.returnBrokenResource(jedis);
			jedis = null;
			log.error("redis expireAt() error ", x);
			x.printStackTrace();
			return 0;
		} finally {
			if (jedis != null) pool.returnResource(jedis);
		}
	}

	@Override
	public String rename(String oldKey, String newKey) {
		// Defaults to overwriting an existing newKey.
		return rename(oldKey, newKey, true);
	}

	@Override
	public String rename(String oldKey, String newKey, boolean overWriteIfNewKeyExist) {
		Jedis jedis = pool.getResource();
		try {
			if (!overWriteIfNewKeyExist) {
				// renamenx leaves an existing newKey alone, and then "fail" is returned.
				return jedis.renamenx(transcoder.getKeyBytes(oldKey), transcoder.getKeyBytes(newKey)) == 1 ? "OK" : "fail";
			}
			// The status reply of RENAME is passed through; a Redis error, such as a missing
			// oldKey, arrives as an exception and becomes "fail".
			return jedis.rename(transcoder.getKeyBytes(oldKey), transcoder.getKeyBytes(newKey));
		} catch (Exception x) {
			pool.returnBrokenResource(jedis);
			jedis = null;
			log.error("redis rename() error ", x);
			x.printStackTrace();
			return "fail";
		} finally {
			if (jedis != null) pool.returnResource(jedis);
		}
	}

	@Override
	public String getType(String key) {
		Jedis jedis = pool.getResource();
		try {
			// Redis answers "none" for a missing key, and a failure also gives "none".
			return jedis.type(transcoder.getKeyBytes(key));
		} catch (Exception x) {
			pool.returnBrokenResource(jedis);
			jedis = null;
			log.error("redis type() error ", x);
			x.printStackTrace();
			return "none";
		} finally {
			if (jedis != null) pool.returnResource(jedis);
		}
	}

	@Override
	public Set<String> getKeys(String pattern) {
		Jedis jedis = pool.getResource();
		try {
			// The pattern goes to KEYS as given, without the transcoder's key conversion, and
			// names come back as plain strings.
			return jedis.keys(pattern);
		} catch (Exception x) {
			pool.returnBrokenResource(jedis);
			jedis = null;
			log.error("redis keys() error ", x);
			x.printStackTrace();
		} finally {
			if (jedis != null) pool.returnResource(jedis);
		}
		return new TreeSet<String>();
	}

	@Override
	public void clear() {
		Jedis jedis = pool.getResource();
		try {
			// FLUSHALL empties every database on the server, not just keys written through this
			// cache.
			jedis.flushAll();
		} catch (Exception x) {
			pool.returnBrokenResource(jedis);
			jedis = null;
			log.error("redis flushAll() error ", x);
			x.printStackTrace();
		} finally {
			if (jedis != null) pool.returnResource(jedis);
		}
	}

	@Override
	public Object getObjectByType(String key) {
		// Uses this cache's transcoder for the collection views.
		return getObjectByType(getTranscoder(), key);
	}

	@Override
	public Object getObjectByType(Transcoder<Object> transcoder, String key) {
		String type = getType(key);
		// Dispatches on the Redis type name. A string goes through get(), which decodes with this
		// cache's transcoder, not the one passed in; the collection types are read whole through a
		// view bound to key, where the range 0 to -1 means every element.
		if ("string".equalsIgnoreCase(type)) {
			return get(key);
		} else if ("list".equalsIgnoreCase(type)) {
			return getRedisList(transcoder, key).range(0, -1);
		} else if ("set".equalsIgnoreCase(type)) {
			return getRedisSet(transcoder, key).members();
		} else if ("zset".equalsIgnoreCase(type)) {
			return getRedisSortedSet(transcoder, key).getRange(0, -1);
		} else if ("hash".equalsIgnoreCase(type)) {
			return getRedisHash(transcoder, key).members();
		}
		// A missing key ("none") or any other type yields null.
		return null;
	}

	@Override
	public List<?> sort(String key, int start, int end, boolean asc, boolean alignByLeft, String by,
			String get, String... other) {
		Jedis jedis = pool.getResource();
		try {
			byte[] keyBytes = transcoder.getKeyBytes(key);
			SortingParams sortingParam = new SortingParams();
			// An empty by sorts by the elements themselves.
			if (!StringUtil.isEmpty(by)) {
				sortingParam.by(by);
			}
			// start and end are the first and last positions of the window; end -1 runs to the end.
			if (start > 0 || end >= 0) {
				// Turns the inclusive window into LIMIT offset and count: start 2, end 5 gives
				// limit(2, 4), and start 3, end -1 gives limit(3, -1). Start 0 with end -1 adds no
				// LIMIT at all.
				sortingParam.limit(start, end < 0 ? -1 : end - start + 1);
			}
			if (!asc) {
				sortingParam.desc();
			}
			if (alignByLeft) {
				// alpha() makes the sort compare elements as strings rather than numbers.
				sortingParam.alpha();
			}
			// get and each entry of other form one GET list, and Redis then replies with one value
			// per pattern for each sorted element.
			List<String> getPatterns = new ArrayList<String>();
			if (!StringUtil.isEmpty(get)) {
				getPatterns.add(get);
			}
			if (other != null) {
				getPatterns.addAll(Arrays.asList(other));
			}
			if (getPatterns.size() > 0) {
				sortingParam.get(getPatterns.toArray(new String[getPatterns.size()]));
			}
			List<byte[]> ret = null;
			// With no options at all, the plain SORT overload is used.
			if (sortingParam.getParams().size() == 0) {
				ret = jedis.sort(keyBytes);
			} else {
				ret = jedis.sort(keyBytes, sortingParam);
			}
			return convertBytesList(ret);
		} catch (Exception x) {
			pool.returnBrokenResource(jedis);
			jedis = null;
			x.printStackTrace();
			log.error("redis sort() error ", x);
		} finally {
			if (jedis != null) pool.returnResource(jedis);
		}
		// An empty list is returned on failure.
		return new ArrayList<Object>();
	}

	@Override
	public Cache init() {
		return this;
	}

	@Override
    public void destroy()
    {
        // Closes the whole pool, so the views handed out by the factory methods, which share it,
        // stop working too.
        pool.destroy();
    }

	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected List<?> convertBytesList(Collection<byte[]> bytesList) {
		List result = new ArrayList(bytesList.size());
		for (byte[] bytes : bytesList) {
			result.add(transcoder.decode(bytes));
		}
		return result;
	}

	/**
	 * Encodes each value in order into an array of the same length.
	 */
	protected byte[][] convertObject(Object... values) {
		byte[][] valuesBytes = new byte[values.length][];
		for (int i = 0; i < values.length; i++) {
			valuesBytes[i] = transcoder.encode(values[i]);
		}
		return valuesBytes;
	}

	@Override
	public JedisStringCache getRedisString(String key) {
		// Each factory call builds a new view bound to key over this same pool.
		return new JedisStringCache(pool, key);
	}

	@Override
	public JedisNumberCache getRedisNumber(String key) {
		return new JedisNumberCache(pool, key);
	}

	@Override
    public JedisBitCache getRedisBit(String key)
    {
        return new JedisBitCache(pool, key);
    }

	@Override
	public JedisListCache getRedisList(String key) {
		return new JedisListCache(pool, key);
	}

	@Override
	public JedisListCache getRedisList(Transcoder<Object> transcoder, String key) {
		return new JedisListCache(pool, transcoder, key);
	}
	
	@Override
	public JedisSetCache getRedisSet(String key) {
		return new JedisSetCache(pool, key);
	}

	@Override
	public JedisSetCache getRedisSet(Transcoder<Object> transcoder, String key) {
		return new JedisSetCache(pool, transcoder, key);
	}

	@Override
	public JedisSortedSetCache getRedisSortedSet(String key) {
		return new JedisSortedSetCache(pool, key);
	}

	@Override
	public JedisSortedSetCache getRedisSortedSet(Transcoder<Object> transcoder, String key) {
		return new JedisSortedSetCache(pool, transcoder, key);
	}

	@Override
	public JedisHashCache getRedisHash(String key) {
		// This form leaves the hash view on the default StringTranscoder, not this cache's
		// transcoder; the overload below passes one in.
		return new JedisHashCache(pool, key);
	}

	@Override
	public JedisHashCache getRedisHash(Transcoder<Object> transcoder, String key) {
		return new JedisHashCache(pool, transcoder, key);
	}

    @Override
	public JedisMessageQueueHandler getRedisMessageQueue()
    {
        return new JedisMessageQueueHandler(pool);
    }

    @Override
	public JedisMessageQueueHandler getRedisMessageQueue(Transcoder<Object> transcoder,
            RedisMessageReceiver receiver)
    {
        return new JedisMessageQueueHandler(pool, transcoder, receiver);
    }	
    
	public JedisPool getPool() {
		return pool;
	}

	public void setPool(JedisPool pool) {
		this.pool = pool;
	}

    @Override
    public Transcoder<Object> getTranscoder()
    {
        return transcoder;
    }

    @Override
    public void setTranscoder(Transcoder<Object> transcoder)
    {
        this.transcoder = transcoder;
    }

}
