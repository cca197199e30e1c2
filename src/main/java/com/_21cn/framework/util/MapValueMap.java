/*
 * A two-level map from K to an inner map of KK to V. The protected hooks newMap and newValueMap
 * choose the map class for each level, and the static factories override them in anonymous
 * subclasses to choose HashMap or TreeMap. The three-argument put creates inner maps on demand.
 * remove_2 drops an inner map once it becomes empty, so that key leaves keySet and size. The
 * standard Map methods mostly pass straight through to the outer map.
 */
package com._21cn.framework.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * 自带二次索引
 */
public class MapValueMap<K, KK, V> implements Map<K, Map<KK, V>>, Serializable {
	private static final long serialVersionUID = 4274164828590527929L;
	private Map<K, Map<KK, V>> map = null;

	public MapValueMap() {
		// The constructor calls the overridable newMap. The overrides below build a new map
		// without using any subclass state, so this is safe while construction is still running.
		map = newMap();
	}

	protected Map<K, Map<KK, V>> newMap() {
		return new HashMap<K, Map<KK, V>>();//默认是HashMap<K,V>
	}

	protected Map<KK, V> newValueMap() {
		return new HashMap<KK, V>();
	}

	public static <K, KK, V> MapValueMap<K, KK, V> newHashMapValueHashMap() {
		return new MapValueMap<K, KK, V>();
	}

	public static <K, KK, V> MapValueMap<K, KK, V> newTreeMapValueHashMap() {
		// The outer map is a HashMap and each inner map is a TreeMap, so a key's second-level keys
		// are kept sorted and must be mutually comparable.
		return new MapValueMap<K, KK, V>() {
			private static final long serialVersionUID = 7899574385671840813L;

			@Override
			protected Map<KK, V> newValueMap() {
				return new TreeMap<KK, V>();
			}
		};
	}

	public static <K, KK, V> MapValueMap<K, KK, V> newHashMapValueTreeMap() {
		return new MapValueMap<K, KK, V>() {
			private static final long serialVersionUID = 8379476842205331013L;

			@Override
			protected Map<K, Map<KK, V>> newMap() {
				return new TreeMap<K, Map<KK, V>>();
			}
		};
	}

	public static <K, KK, V> MapValueMap<K, KK, V> newTreeMapValueTreeMap() {
		return new MapValueMap<K, KK, V>() {
			private static final long serialVersionUID = 5073320938028183290L;

			@Override
			protected Map<K, Map<KK, V>> newMap() {
				return new TreeMap<K, Map<KK, V>>();
			}

			@Override
			protected Map<KK, V> newValueMap() {
				return new TreeMap<KK, V>();
			}
		};
	}

	/**
	 * Returns the inner map for k, not the value it replaced.
	 */
	public Map<KK, V> put(K k, KK kk, V v) {
		Map<KK, V> valueMap = map.get(k);
		if (valueMap == null) {
			valueMap = newValueMap();
			map.put(k, valueMap);
		}
		valueMap.put(kk, v);
		return valueMap;
	}

	@Override
	public Map<KK, V> put(K key, Map<KK, V> value) {
		Map<KK, V> valueMap = map.get(key);
		if (valueMap == null) {
			valueMap = newValueMap();
			map.put(key, valueMap);
		}
		// Entries are merged into any existing inner map rather than replacing it. The caller's
		// map is never stored, so later changes to it have no effect here.
		valueMap.putAll(value);
		return valueMap;
	}

	@Override
	public Map<KK, V> get(Object key) {
		return map.get(key);
	}

	/**
	 * 所有元素内key的总和m.l[i].size() for l[i] in m
	 */
	public int totalSize() {
		int sum = 0;
		for (K k : keySet()) {
			sum += size(k);
		}
		return sum;
	}

	public int size(K k) {
		Map<KK, V> valueMap = map.get(k);
		if (valueMap != null)
			return valueMap.size();
		return 0;
	}

	@Override
	public int size() {
		return map.size();
	}

	public V get(K k, KK kk) {
		Map<KK, V> valueMap = map.get(k);
		if (valueMap == null)
			return null;
		return valueMap.get(kk);
	}

	public Set<KK> getValueSet(K k) {
		Map<KK, V> values = map.get(k);
		if (values == null)
			return new HashSet<KK>();
		// Returns the live key view of the inner map. For an unknown k it returns a new empty set
		// that is not linked to this map.
		return values.keySet();
	}

	@Override
	public boolean isEmpty() {
		return map.isEmpty();
	}

	public V remove_2(K k, KK kk) {
		Map<KK, V> valueMap = map.get(k);
		if (valueMap == null)
			return null;
		V ret = valueMap.remove(kk);
		if (valueMap.isEmpty()) {
			map.remove(k);
		}
		return ret;
	}

	@Override
	public void clear() {
		map.clear();
	}

	@Override
	public Set<K> keySet() {
		return map.keySet();
	}

	@Override
	public Map<KK, V> remove(Object k) {
		return map.remove(k);
	}

	@Override
	public boolean containsKey(Object key) {
		return map.containsKey(key);
	}

	/**
	 * equals k1.equals(k)&&containsKey( kk)
	 */
	public boolean containsKey(K k, KK kk) {
		if (!map.containsKey(k))
			return false;
		return map.get(k).containsKey(kk);
	}

	/**
	 * WARN 此处回调valueMap的equals性能较差
	 */
	@Override
	public boolean containsValue(Object value) {
		// True when value is one of the inner maps itself. Otherwise true when value appears as a
		// second-level key or value in any non-empty inner map.
		if (map.containsValue(value)) {
			return true;
		}
		for (Map<KK, V> m : map.values()) {
			if (m == null || m.isEmpty())
				continue;
			if (m.containsKey(value))
				return true;
			if (m.containsValue(value))
				return true;
		}
		return false;
	}

	@Override
	public void putAll(Map<? extends K, ? extends Map<KK, V>> m) {
		if (m == null || m.isEmpty())
			return;
		// Unlike put(K, Map), the given inner maps are stored directly and replace any existing
		// ones.
		map.putAll(m);
	}

	@Override
	public Collection<Map<KK, V>> values() {
		return map.values();
	}

	/**
	 * Appends every second-level value, duplicates included, to the given collection, or to a new
	 * ArrayList when it is null.
	 */
	public Collection<V> allValues2Collection(Collection<V> result) {
		if (result == null)
			result = new ArrayList<V>();
		for (Map<KK, V> m : map.values()) {
			result.addAll(m.values());
		}
		return result;
	}

	@Override
	public Set<java.util.Map.Entry<K, Map<KK, V>>> entrySet() {
		return map.entrySet();
	}

	@Override
	public boolean equals(Object obj) {
		return map.equals(obj);
	}

	@Override
	public int hashCode() {
		return map.hashCode();
	}

	@Override
	public String toString() {
		return map.toString();
	}
}
