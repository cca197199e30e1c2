/*
 * Counts how many times each V occurs under each K, storing AtomicInteger counters in the inner
 * maps of a MapValueMap. The factories choose HashMap or TreeMap for each level. The counting
 * methods are synchronized on the instance, so they apply one at a time. A counter that reaches
 * zero or below is removed, so stored counts stay positive.
 */
package com._21cn.framework.util;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * put元素当做单位对象 一个元素对应多个K
 * @see {@link MapValueMap} 替换值为AtomicInteger用来记录每个K下各V出现次数
 */
public class MultiCountMap<K, V> extends MapValueMap<K, V, AtomicInteger> {

	private static final long serialVersionUID = 5291604311304186300L;

	public static <K, V> MultiCountMap<K, V> newHashMapCountHashMap() {
		return new MultiCountMap<K, V>();
	}

	public static <K, V> MultiCountMap<K, V> newTreeMapCountHashMap() {
		return new MultiCountMap<K, V>() {
			private static final long serialVersionUID = 4145950029842428925L;

			@Override
			protected Map<V, AtomicInteger> newValueMap() {
				return new TreeMap<V, AtomicInteger>();
			}
		};
	}

	public static <K, V> MultiCountMap<K, V> newHashMapCountTreeMap() {
		return new MultiCountMap<K, V>() {
			private static final long serialVersionUID = -7158045951289122941L;

			@Override
			protected Map<K, Map<V, AtomicInteger>> newMap() {
				return new TreeMap<K, Map<V, AtomicInteger>>();
			}
		};
	}

	public static <K, V> MultiCountMap<K, V> newTreeMapCountTreeMap() {
		return new MultiCountMap<K, V>() {
			private static final long serialVersionUID = 1767119024839816622L;

			@Override
			protected Map<K, Map<V, AtomicInteger>> newMap() {
				return new TreeMap<K, Map<V, AtomicInteger>>();
			}

			@Override
			protected Map<V, AtomicInteger> newValueMap() {
				return new TreeMap<V, AtomicInteger>();
			}
		};
	}

	public int incrementAndGet(K k, V v) {
		return addAndGet(k, v, 1);
	}

	/**
	 * Example: an absent pair with count 3 gets a new counter of 3, which is stored and returned.
	 * Adding -5 then brings it to -2, so remove_2 deletes it and 0 is returned. An absent pair
	 * given zero or a negative count returns 0 and stores nothing.
	 */
	public synchronized int addAndGet(K k, V v, int count) {
		AtomicInteger c = get(k, v);
		if (c == null) {
			c = new AtomicInteger(count);
		} else {
			c.addAndGet(count);
		}
		if (c.get() <= 0) {
			remove_2(k, v);
			return 0;
		} else {
			// Storing an existing counter again is harmless, and this call is what stores a newly
			// created one.
			put(k, v, c);
			return c.get();
		}
	}

	public int decrementAndGet(K k, V v) {
		return addAndGet(k, v, -1);
	}

	public synchronized int count(K k, V v) {
		AtomicInteger c = get(k, v);
		if (c == null)
			return 0;
		return c.get();
	}

	public synchronized int count(K k) {
		Map<V, AtomicInteger> m = get(k);
		if (m == null)
			return 0;
		int sum = 0;
		for (AtomicInteger c : m.values()) {
			sum += c.get();
		}
		return sum;
	}

	/**
	 * Sums counts rather than pairs. For a={x=2, y=1} this returns 3, while totalSize() returns 2.
	 */
	public synchronized int count() {
		int sum = 0;
		for (K key : keySet()) {
			sum += count(key);
		}
		return sum;
	}
}
