/*
 * Exercises the keyed collection helpers through their public calls: a map of value sets, a map of
 * inner maps, per-key counters, a counting set, a reference counter, paged containers and a
 * weighted random picker. Each test checks the sizes and counts that follow from the literals it
 * puts in.
 */
package com._21cn.framework.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class CountingMapsTest {

	@Test
	public void multiValueMapCollectsValuesPerKey() {
		// Tree-set values merge and sort: 3,1 and then 2,1 leave {1, 2, 3} under "a". With 9 under
		// "b" the total is 4, and removing 2 leaves 3.
		MultiValueMap<String, Integer> m = MultiValueMap.newTreeSetValueHashMap();
		m.put("a", 3, 1);
		m.put("a", Arrays.asList(2, 1));
		m.put("b", 9);
		assertEquals(Arrays.asList(1, 2, 3), m.get("a").stream().collect(java.util.stream.Collectors.toList()));
		assertEquals(Integer.valueOf(1), m.getFirst("a"));
		assertEquals(4, m.totalSize());
		assertTrue(m.remove("a", 2));
		assertEquals(3, m.allValues2Collection().size());
	}

	@Test
	public void mapValueMapAndCounters() {
		MapValueMap<String, String, Integer> m = MapValueMap.newHashMapValueHashMap();
		m.put("host", "f1", 1);
		m.put("host", "f2", 2);
		assertEquals(Integer.valueOf(2), m.get("host", "f2"));
		assertEquals(Integer.valueOf(1), m.remove_2("host", "f1"));
		assertEquals(1, m.totalSize());

		MultiCountMap<String, String> c = MultiCountMap.newHashMapCountHashMap();
		c.incrementAndGet("x", "a");
		c.addAndGet("x", "b", 4);
		c.incrementAndGet("y", "a");
		// Counts are x.a=1, x.b=4 and y.a=1. Decrementing x.a returns 0, so count("x") is 0+4 = 4
		// and count() is 0+4+1 = 5.
		assertEquals(1, c.decrementAndGet("x", "a") + 1);
		assertEquals(4, c.count("x"));
		assertEquals(5, c.count());
	}

	@Test
	public void multiCountSetCountsDistinctElements() {
		MultiCountSet<String> s = MultiCountSet.newHashMapSet();
		s.addAll(Arrays.asList("中国", "人", "中国"));
		assertEquals(new HashSet<String>(Arrays.asList("中国", "人")), new HashSet<String>(s));
		assertEquals(2, s.count("中国"));
		assertEquals(0, s.count("x"));
		assertEquals(3, s.count());
		assertFalse(s.contains("x"));
	}

	@Test
	public void objectCountManagerDropsAtZero() {
		ObjectCountManager m = new ObjectCountManager();
		m.addObjectCount("k");
		m.addObjectCount("k");
		assertEquals(2, m.getObjectCount("k").getCount());
		m.decObjectCount("k");
		// The second decrement returns the holder at count 0 and drops the key, so the lookup
		// after it is null and the manager is empty.
		assertEquals(1, m.decObjectCount("k").getCount() + 1);
		assertNull(m.getObjectCount("k"));
		assertEquals(0, m.size());
	}

	@Test
	public void pagedContainersCarryPageTurn() {
		PageTurn turn = new PageTurn();
		// With page size 10 and 104 rows, start 11 falls on page 2, and 104/10 rounds up to 11
		// pages. Page 11 then spans (11-1)*10+1 = 101 to the last row, 104.
		turn.initWithStart(11, 10, 104);
		assertEquals(2, turn.getPage());
		assertEquals(11, turn.getPageCount());
		turn.initWithPage(11, 10, 104);
		assertEquals(101, turn.getStart());
		assertEquals(104, turn.getEnd());

		PageHashMap<String, Integer> map = new PageHashMap<String, Integer>();
		map.setPageTurn(turn);
		assertTrue(map.toString().contains("start:101"));
		PageList<Integer> list = new PageList<Integer>();
		assertTrue(list.toString().endsWith("pageTurn:null"));
		assertTrue(new PageHashMap<String, Integer>().toString().endsWith("pageTurn:null"));
		assertTrue(new PageTreeMap<String, Integer>().toString().endsWith("pageTurn:null"));
	}

	@Test
	public void randomCheckoutPicksWithinRates() {
		RandomCheckout<Integer> r = new RandomCheckout<Integer>();
		assertTrue(r.addItem(1, 0.25f));
		assertTrue(r.addItem(2, 0.75f));
		// The first two rates already fill 1.0, so another 0.01 is refused and the total stays
		// 1.0.
		assertFalse(r.addItem(3, 0.01f));
		assertEquals(1.0f, r.getTotalRate(), 0.0001f);
		for (int i = 0; i < 2000; i++)
			assertTrue(r.checkout() != null);
		assertEquals(2000, r.getHitNum(1) + r.getHitNum(2));
		// About 500 of the 2000 draws should pick 1; the 0.06 margin absorbs random spread.
		assertEquals(0.25f, r.getHitRate(1), 0.06f);
	}
}
