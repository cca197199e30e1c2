package com._21cn.framework.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com._21cn.framework.cache.util.ObjectCountValidator;

public class CacheJobsTest {

	private static void putGetRemove(Cache cache) throws Exception {
		// nanoTime makes the key unique per run, so entries left in a shared memcached server by
		// earlier runs cannot match.
		String key = "cache-test-" + System.nanoTime();
		cache.put(key, "v1");
		assertEquals("v1", cache.get(key));
		cache.put(key + "e", "v2", 1);
		assertEquals("v2", cache.get(key + "e"));
		cache.remove(key);
		assertNull(cache.get(key));
		// Waiting 2.1 seconds lets the one-second entry expire with time to spare.
		Thread.sleep(2100);
		assertNull(cache.get(key + "e"));
	}

	@Test
	public void helperFindsDefaultAndNamedCaches() {
		Cache defaultCache = CacheHelper.getDefaultCache();
		assertTrue(defaultCache instanceof SimpleCache);
		assertSame(defaultCache, CacheHelper.getDefaultCache());

		// A cache is found by short name or by fully qualified class name. The same name gives the
		// same instance on each call, and an unknown name gives null.
		Cache os = CacheHelper.getCache("OsCache");
		assertTrue(os instanceof OsCache);
		assertSame(os, CacheHelper.getCache("OsCache"));
		Cache x = CacheHelper.getCache("XMemcached");
		x.put("helper-key", "h");
		assertEquals("h", x.get("helper-key"));
		assertTrue(CacheHelper.getCache("com._21cn.framework.cache.SimpleCache") instanceof SimpleCache);
		assertNull(CacheHelper.getCache("no.such.Cache"));
	}

	@Test
	public void simpleCacheExpiresEntries() throws Exception {
		SimpleCache cache = new SimpleCache();
		cache.setCleanIntervalSeconds(1);
		cache.init();
		putGetRemove(cache);
		cache.put("k", "v");
		cache.clear();
		assertFalse(cache.contains("k"));
		cache.destroy();
	}

	@Test
	public void osCacheAndItsStaticHelper() throws Exception {
		putGetRemove(new OsCache().init());
		OsCacheUtil.putInCache("u", "x");
		assertEquals("x", OsCacheUtil.getFromCache("u"));
		OsCacheUtil.remove("u");
		assertNull(OsCacheUtil.getFromCache("u"));
	}

	@Test
	public void memcachedThroughBothClients() throws Exception {
		putGetRemove(new SpyMemcached("127.0.0.1:11211"));
		XMemcached x = new XMemcached();
		x.setServerAddress("127.0.0.1:11211");
		putGetRemove(x.init());
		x.put("c", "1");
		x.clear();
		assertNull(x.get("c"));
	}

	@Test
	public void validatorLimitsCallsAndChecksTheValue() {
		ObjectCountValidator overMemcached = new ObjectCountValidator(new SpyMemcached("127.0.0.1:11211"));
		overMemcached.setChecklimit(2);
		overMemcached.setTotalLimit(3);
		overMemcached.setKeyPrefix("validator-" + System.nanoTime());
		// Both validators must give the same answers: one is built in memory, the other works over
		// memcached with its limits set through setters. The nanoTime prefix keeps each run's
		// memcached counters apart.
		for (ObjectCountValidator v : new ObjectCountValidator[] { new ObjectCountValidator(2, 3, 60, 60000), overMemcached }) {
			// For "user", "A" passes and the different value "B" fails. "a" then passes as a match
			// for "A" regardless of case, and the fifth call fails. "other" is counted on its own.
			assertTrue(v.validate("user", "A"));
			assertFalse(v.validate("user", "B"));
			assertTrue(v.validate("user", "a"));
			assertTrue(v.validate("user", "A"));
			assertFalse(v.validate("user", "A"));
			assertTrue(v.validate("other"));
		}
	}
}
