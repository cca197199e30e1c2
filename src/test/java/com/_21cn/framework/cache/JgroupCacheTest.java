/*
 * Runs two JGroups members in one JVM and checks the two cluster-aware SimpleCache variants over
 * them. In copy mode a put or remove on one member reaches the other's cache; in get mode a miss
 * is fetched from the other member. Both services are started once for the class and shared by
 * every test.
 */
package com._21cn.framework.cache;

import static org.junit.Assert.*;

import com._21cn.framework.message.jgroups.JgroupsMessageServiceTest;
import com._21cn.framework.message.jgroups.MessageServiceJchannelImpl;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Two cluster members in this JVM, on a JGroups TCP stack bound to 127.0.0.1.
 */
public class JgroupCacheTest {
	private static MessageServiceJchannelImpl a = new MessageServiceJchannelImpl(), b = new MessageServiceJchannelImpl();

	@BeforeClass
	public static void join() throws Exception {
		for (MessageServiceJchannelImpl s : new MessageServiceJchannelImpl[] { a, b }) {
			s.setProtocolStackString(JgroupsMessageServiceTest.STACK);
			s.setBindIpAddress("127.0.0.1");
			s.start();
		}
		// Waits up to five seconds, in 50 tries of 100 ms, for a to see b in its view. A test
		// starting earlier could send before b has joined.
		for (int i = 0; i < 50 && !a.getAddressSet().contains(b.getLocalAddress()); i++) {
			Thread.sleep(100);
		}
	}

	@AfterClass
	public static void leave() {
		b.destroy();
		a.destroy();
	}

	@After
	public void dropListeners() {
		// Clears both listener lists after each test so that nothing registered during one test
		// hears the next test's messages.
		a.getListenerList().clear();
		b.getListenerList().clear();
	}

	private static Object waitFor(Cache cache, String key, Object expected) throws InterruptedException {
		// Polls for up to five seconds until the value equals expected, or is gone when expected
		// is null. It returns the final value so a failing assertion shows what was actually
		// there.
		for (int i = 0; i < 50 && (expected == null ? cache.get(key) != null : !expected.equals(cache.get(key))); i++) {
			Thread.sleep(100);
		}
		return cache.get(key);
	}

	@Test
	public void copyModeSpreadsPutsAndRemoves() throws Exception {
		SimpleCacheJgroupCopyMode first = new SimpleCacheJgroupCopyMode(), second = new SimpleCacheJgroupCopyMode();
		first.setMessageService(a);
		second.setMessageService(b);
		first.put("k", "v", 60);
		assertEquals("v", waitFor(second, "k", "v"));
		second.remove("k");
		assertNull(waitFor(first, "k", null));
	}

	@Test
	public void getModePullsAMissFromTheOtherMember() throws Exception {
		SimpleCacheJgroupGetMode first = new SimpleCacheJgroupGetMode(), second = new SimpleCacheJgroupGetMode();
		first.setMessageService(a);
		second.setMessageService(b);
		second.put("k", "remote", 60);
		long start = System.currentTimeMillis();
		assertEquals("remote", first.get("k"));
		// The remote fetch must come back well within four seconds.
		assertTrue(System.currentTimeMillis() - start < 4000);

		// two threads ask for the same missing key at once, each with a String of its own
		final Object[] got = new Object[2];
		Thread[] threads = new Thread[2];
		second.put("k2", "remote2", 60);
		for (int i = 0; i < 2; i++) {
			final int n = i;
			final SimpleCacheJgroupGetMode cache = first;
			threads[i] = new Thread() {
				public void run() {
					// new String gives each thread an equal but distinct key object, so the two
					// concurrent misses share only equality, not identity. Both must get the
					// value, and the whole test must still finish under four seconds.
					got[n] = cache.get(new String("k2"));
				}
			};
			threads[i].start();
		}
		for (Thread thread : threads) {
			thread.join();
		}
		assertArrayEquals(new Object[] { "remote2", "remote2" }, got);
		assertTrue(System.currentTimeMillis() - start < 4000);
	}
}
