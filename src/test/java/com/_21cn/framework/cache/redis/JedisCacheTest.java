package com._21cn.framework.cache.redis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

import com._21cn.framework.cache.redis.jedis.JedisCache;

public class JedisCacheTest {

	private final JedisPool pool = new JedisPool("127.0.0.1", 6379);

	private final RedisCache cache = new JedisCache(pool);

	/**
	 * JUnit builds a new instance for each test, so nanoTime gives each test its own key
	 * namespace.
	 */
	private final String p = "jedis-test-" + System.nanoTime() + ":";

	@After
	public void removeKeys() {
		// Removes every key under this test's prefix, then closes the pool this instance created.
		for (String key : cache.getKeys(p + "*"))
			cache.remove(key);
		pool.destroy();
	}

	@Test
	public void keyValueAndKeyAdministration() throws Exception {
		cache.put(p + "a", "1", 0);
		assertEquals("1", cache.get(p + "a"));
		// A TTL of 0 on put stores the key without expiry; -1 is Redis's answer for a key that
		// never expires.
		assertEquals(-1, cache.getTTLSeconds(p + "a"));
		cache.multiSet(new String[] { p + "b", p + "c" }, new Object[] { 3, "x" });
		// Values come back as strings through the transcoder, so the number 3 reads "3". A missing
		// key gives null in its place.
		assertEquals(Arrays.asList("3", "x", null), cache.multiGet(p + "b", p + "c", p + "none"));
		assertEquals("x", cache.getAndSet(p + "c", "y"));
		// EXPIRE and PERSIST report 1 when they changed the key.
		assertEquals(1, cache.setTTLSeconds(p + "c", 100));
		assertTrue(cache.getTTLSeconds(p + "c") > 90);
		assertEquals(1, cache.setPersist(p + "c"));
		assertEquals(-1, cache.getTTLSeconds(p + "c"));
		assertEquals(1, cache.setExpireTime(p + "b", new java.util.Date(System.currentTimeMillis() + 100000)));
		assertTrue(cache.getTTLSeconds(p + "b") > 90);
		assertEquals("OK", cache.rename(p + "c", p + "d"));
		assertEquals("string", cache.getType(p + "d"));
		assertEquals("y", cache.getObjectByType(p + "d"));
		// a, b and d remain, since c was renamed to d.
		assertEquals(3, cache.getKeys(p + "*").size());
		cache.put(p + "e", "z", 1);
		Thread.sleep(2100);
		assertNull(cache.get(p + "e"));
	}

	@Test
	public void keysGoThroughTheTranscoder() {
		// The transcoder puts p + "pre:" before every key, so the data stays under this test's
		// prefix and is cleaned up with it.
		RedisCache prefixed = new JedisCache(pool, new StringTranscoder() {
			public byte[] getKeyBytes(String key) {
				return super.getKeyBytes(p + "pre:" + key);
			}
		});
		prefixed.put("a", "1", 0);
		assertTrue(prefixed.contains("a"));
		assertEquals("string", prefixed.getType("a"));
		assertEquals(1, prefixed.setTTLSeconds("a", 100));
		assertTrue(prefixed.getTTLSeconds("a") > 90);
		assertEquals("OK", prefixed.rename("a", "b"));
		assertEquals("1", prefixed.getObjectByType("b"));
		prefixed.remove("b");
		// The base cache uses keys as given and no longer finds the transcoded name, which shows
		// remove went through the transcoder too.
		assertFalse(cache.contains(p + "pre:b"));
	}

	@Test
	public void aConnectionThatFailedIsNotLentAgain() throws Exception {
		cache.put(p + "k", "v", 0);
		Jedis admin = new Jedis("127.0.0.1", 6379);
		// Saves the server's idle timeout so finally can restore it; configGet returns the name,
		// then the value. The admin connection is closed before the sleep so it is not one of
		// those dropped.
		String timeout = admin.configGet("timeout").get(1);
		admin.configSet("timeout", "1");
		admin.disconnect();
		try {
			// the server closes the idle pooled connection, so the next command on it fails
			Thread.sleep(2500);
			// This get meets the closed connection and its result is not checked. The next one
			// must succeed, so the pool must not lend the broken connection again.
			cache.get(p + "k");
			assertEquals("v", cache.get(p + "k"));
		} finally {
			admin = new Jedis("127.0.0.1", 6379);
			admin.configSet("timeout", timeout);
			admin.disconnect();
		}
	}

	@Test
	public void typedValues() {
		RedisNumber n = cache.getRedisNumber(p + "n");
		// A missing key counts from zero: 0 + 5 = 5, then 5 - 2 = 3.
		assertEquals(5, n.incr(5));
		assertEquals(3, n.decr(2));

		RedisString text = cache.getRedisString(p + "str");
		// append returns the new length. getRange includes both ends, so 1 to 3 of "hello" is
		// "ell".
		assertEquals(5, text.append("hello"));
		assertEquals("ell", text.getRange(1, 3));
		RedisBit bits = cache.getRedisBit(p + "bit");
		// setBit returns the bit's previous value.
		assertEquals(false, bits.setBit(7, true));
		assertTrue(bits.getBit(7));

		RedisList list = cache.getRedisList(p + "l");
		list.rightPush("a", "b", "c", "d", "e");
		// Pages are numbered from 1: page 1 of size 2 holds a and b, and page 2 holds c and d.
		assertEquals(Arrays.asList("a", "b"), list.page(1, 2));
		assertEquals(Arrays.asList("c", "d"), list.page(2, 2));
		assertEquals(5, list.size());

		RedisSet set = cache.getRedisSet(p + "s");
		// The duplicate x is stored only once.
		set.add(new Object[] { "x", "y", "x" });
		assertEquals(2, set.size());
		assertTrue(set.contains("y"));

		RedisSortedSet sorted = cache.getRedisSortedSet(p + "z");
		Map<Double, Object> scores = new HashMap<Double, Object>();
		scores.put(2.0, "two");
		scores.put(1.0, "one");
		sorted.add(scores);
		// Members come back in ascending score order.
		assertEquals(Arrays.asList("one", "two"), Arrays.asList(sorted.getRange(0, -1).toArray()));

		RedisHash hash = cache.getRedisHash(p + "h");
		Map<String, Object> fields = new HashMap<String, Object>();
		fields.put("f", "v");
		hash.setValue(fields);
		assertEquals("v", hash.getValue("f"));
		// getObjectByType returns the sorted set as a Set of its two members.
		assertEquals(2, ((java.util.Set<?>) cache.getObjectByType(p + "z")).size());
	}

	@Test
	public void implementationsFollowTheInterfaces() {
		cache.put(p + "old", "o");
		cache.put(p + "new", "n");
		// With the flag false, rename refuses an existing target, returns "fail" and leaves the
		// target unchanged.
		assertEquals("fail", cache.rename(p + "old", p + "new", false));
		assertEquals("n", cache.get(p + "new"));
		assertEquals("OK", cache.rename(p + "old", p + "new", true));
		assertEquals("o", cache.get(p + "new"));

		RedisList list = cache.getRedisList(p + "l");
		list.push(false, false, new Object[] { "r1", "r2" });
		// The first flag picks the left end: r1 and r2 go on the right, then l1 on the left,
		// giving l1 r1 r2.
		list.push(true, false, new Object[] { "l1" });
		// With the last flag true the push applies only to an existing list, so the missing key
		// gets nothing and 0 comes back. On the existing list it returns the new length, 5.
		assertEquals(0, list.push(p + "missing", true, true, new Object[] { "x" }));
		assertEquals(5, list.push(p + "l", false, true, new Object[] { "f", "g" }));
		assertEquals(Arrays.asList("l1", "r1", "r2", "f", "g"), list.range(0, -1));
		assertEquals("l1", list.pop(p + "l", true));
		assertEquals("g", list.pop(p + "l", false));
		// The timed pop returns a map from list name to value. r1 is at the left end once l1 and g
		// are gone.
		assertEquals("r1", list.pop(1, true, p + "l").get(p + "l"));
		assertEquals("f", list.rightPop(1));
		assertEquals("r2", list.pop(1));
		// The list is empty by now, so the timed pop gives null.
		assertNull(list.pop(1));

		RedisSet from = cache.getRedisSet(p + "from");
		from.add(new Object[] { "m" });
		// move takes the target key first, then the source.
		assertEquals(1, from.move(p + "to", p + "from", "m"));
		assertTrue(cache.getRedisSet(p + "to").contains("m"));

		RedisSortedSet a = cache.getRedisSortedSet(p + "za");
		a.add(1.0, "x");
		a.add(1.0, "y");
		cache.getRedisSortedSet(p + "zb").add(2.0, "y");
		// Only y is in both za and zb, so the intersection has one member, while the union holds x
		// and y.
		assertEquals(1, a.interStore(p + "zi", p + "za", p + "zb"));
		assertEquals(2, a.unionStore(p + "zu", p + "za", p + "zb"));

		cache.put(p + "t", "1", 100);
		cache.set(p + "t", "2", false);
		// set with false keeps the existing 100-second TTL; with true the key ends up with no
		// expiry.
		assertTrue(cache.getTTLSeconds(p + "t") > 90);
		cache.set(p + "t", "3", true);
		assertEquals("3", cache.get(p + "t"));
		assertEquals(-1, cache.getTTLSeconds(p + "t"));

		RedisList numbers = cache.getRedisList(p + "sort");
		numbers.rightPush("3", "1", "2");
		cache.multiSet(new String[] { p + "w_1", p + "w_2", p + "w_3" }, new Object[] { 30, 20, 10 });
		cache.multiSet(new String[] { p + "n_1", p + "n_2", p + "n_3" }, new Object[] { "one", "two", "three" });
		// Sorted with these flags, the list 3, 1, 2 gives 3, 2, 1; offset 0 and count 2 keep 3 and
		// 2.
		assertEquals(Arrays.asList("3", "2"), cache.sort(p + "sort", 0, 1, false, false, null, null));
		// Ordered by the external weights w_3=10, w_2=20 and w_1=30, the elements come out 3, 2,
		// 1.
		assertEquals(Arrays.asList("3", "2", "1"), numbers.sort(0, -1, p + "w_*"));
		// The n_ pattern replaces each element with its name. Ordered 1, 2, 3 they read one, two,
		// three, and offset 1 with count 2 keeps two and three.
		assertEquals(Arrays.asList("two", "three"), numbers.sort(1, 2, true, false, p + "n_*"));
	}

	@Test
	public void publishAndSubscribe() throws Exception {
		final List<String> received = new CopyOnWriteArrayList<String>();
		RedisMessageReceiver receiver = new RedisMessageReceiver() {
			public void onMessage(String channel, Object message) {
				received.add(channel + "=" + message);
			}

			public void onPatternMessage(String pattern, String channel, Object message) {
				received.add(pattern + ":" + channel + "=" + message);
			}
		};
		// one queue per subscribing connection
		final RedisMessageQueue queue = cache.getRedisMessageQueue(StringTranscoder.getDefaultinstance(), receiver);
		final RedisMessageQueue patternQueue = cache.getRedisMessageQueue(StringTranscoder.getDefaultinstance(), receiver);
		// subscribe holds its thread until unsubscribe is called, so each subscription runs on a
		// thread of its own.
		Thread subscriber = new Thread() {
			public void run() {
				queue.subscribe(p + "news");
			}
		};
		subscriber.start();
		Thread patternSubscriber = new Thread() {
			public void run() {
				patternQueue.subscribePattern(p + "n*");
			}
		};
		patternSubscriber.start();
		RedisMessageQueue publisher = cache.getRedisMessageQueue();
		// Publishes again every 100 ms, up to 50 times, because the subscriptions may not be in
		// place when the first message goes out. The loop stops once two messages have arrived.
		for (int i = 0; i < 50 && received.size() < 2; i++) {
			publisher.publish(p + "news", "hello");
			Thread.sleep(100);
		}
		queue.unsubscribe();
		patternQueue.unsubscribePattern();
		subscriber.join(5000);
		assertTrue(received.contains(p + "news=hello"));
		// A pattern message is recorded as pattern, colon, channel, equals sign, message.
		assertTrue(received.contains(p + "n*:" + p + "news=hello"));
	}
}
