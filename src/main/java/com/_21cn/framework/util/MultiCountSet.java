package com._21cn.framework.util;

import java.util.AbstractCollection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 计数集合: adding an element again raises its count; iteration goes over the distinct
 * elements.
 */
public class MultiCountSet<E> extends AbstractCollection<E> {

	private final Map<E, AtomicInteger> map;

	protected MultiCountSet(Map<E, AtomicInteger> map) {
		this.map = map;
	}

	public static <E> MultiCountSet<E> newHashMapSet() {
		return new MultiCountSet<E>(new HashMap<E, AtomicInteger>());
	}

	@Override
	public boolean add(E e) {
		AtomicInteger count = map.get(e);
		if (count == null)
			map.put(e, new AtomicInteger(1));
		else
			count.incrementAndGet();
		return true;
	}

	@Override
	public boolean contains(Object o) {
		return map.containsKey(o);
	}

	@Override
	public Iterator<E> iterator() {
		return map.keySet().iterator();
	}

	/**
	 * Distinct elements.
	 */
	@Override
	public int size() {
		return map.size();
	}

	/**
	 * How often e was added; 0 when never.
	 */
	public int count(E e) {
		AtomicInteger count = map.get(e);
		return count == null ? 0 : count.get();
	}

	/**
	 * The sum of the counts of all elements.
	 */
	public int count() {
		int sum = 0;
		for (AtomicInteger count : map.values())
			sum += count.get();
		return sum;
	}

	@Override
	public String toString() {
		return map.toString();
	}
}
