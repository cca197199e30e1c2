/*
 * Maps each key to a collection of values, created per key through the newCollection hook inside a
 * backing map created by the newMap hook. The static factories choose hash or tree keys and hash
 * set, tree set, linked list or array list values, using anonymous subclasses that override one or
 * both hooks. put merges into a key's collection instead of replacing it, and remove(key, value)
 * drops a key once its collection empties, so neither path leaves an empty collection stored. Most
 * other Map methods, and equals, hashCode and toString, pass straight through to the backing map.
 */
package com._21cn.framework.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * 多值map，即一个key可以对应多个值
 * @param <K>
 * @param <V>
 */
public class MultiValueMap<K, V> implements Map<K, Collection<V>>, Serializable {
	
	private static final long serialVersionUID = -3912049726180594421L;
	
	private Map<K, Collection<V>> map = null;

	public MultiValueMap() {
		// newMap runs inside this constructor, so an overriding subclass runs it before its own
		// fields are set and must not depend on them.
		this.map = newMap();
	}
	
	/**
	 * 子类可以调用此方法自定义map的内部实现
	 * @return
	 */
	protected Map<K, Collection<V>> newMap(){
		return new HashMap<K, Collection<V>>();
	}
	
	/**
	 * Called once per key, the first time put adds values for that key, and again by
	 * allValues2Collection; the type it returns decides whether duplicates are kept and in what
	 * order values iterate.
	 */
	protected Collection<V> newCollection(){
		return new HashSet<V>();
	}
	
	/**
	 * value使用hashset实现，map使用hashmap实现
	 * @param <K>
	 * @param <V>
	 * @return
	 */
	public static <K, V> MultiValueMap<K,V> newHashSetValueHashMap() {
		return new MultiValueMap<K,V>();
	}
	
	public static <K, V> MultiValueMap<K,V> newTreeSetValueHashMap() {
		return new MultiValueMap<K,V>(){

			private static final long serialVersionUID = 278291649706750491L;

			@Override
			protected Collection<V> newCollection() {
				return new TreeSet<V>();
			}
		};
	}
	
	public static <K, V> MultiValueMap<K,V> newLinkedListValueHashMap() {
		return new MultiValueMap<K,V>(){

			private static final long serialVersionUID = 5254861697900293542L;

			@Override
			protected Collection<V> newCollection() {
				return new LinkedList<V>();
			}
		};
	}
	
	public static <K, V> MultiValueMap<K,V> newArrayListValueHashMap() {
		return new MultiValueMap<K,V>(){

			private static final long serialVersionUID = 7225630312881353852L;

			@Override
			protected Collection<V> newCollection() {
				return new ArrayList<V>();
			}
		};
	}
	
	/**
	 * value使用hashset实现，map使用treemap实现
	 * @param <K>
	 * @param <V>
	 * @return
	 */
	public static <K, V> MultiValueMap<K,V> newHashSetValueTreeMap() {
		return new MultiValueMap<K,V>(){

			private static final long serialVersionUID = 4803915204422944330L;

			@Override
			protected Map<K, Collection<V>> newMap() {
				return new TreeMap<K, Collection<V>>();
			}
		};
	}
	
	public static <K, V> MultiValueMap<K,V> newTreeSetValueTreeMap() {
		return new MultiValueMap<K,V>(){

			private static final long serialVersionUID = -4995596186744492885L;

			@Override
			protected Map<K, Collection<V>> newMap() {
				return new TreeMap<K, Collection<V>>();
			}
			
			@Override
			protected Collection<V> newCollection() {
				return new TreeSet<V>();
			}
		};
	}
	
	public static <K, V> MultiValueMap<K,V> newLinkedListValueTreeMap() {
		return new MultiValueMap<K,V>(){

			private static final long serialVersionUID = 4520474804309523927L;

			@Override
			protected Map<K, Collection<V>> newMap() {
				return new TreeMap<K, Collection<V>>();
			}
			
			@Override
			protected Collection<V> newCollection() {
				return new LinkedList<V>();
			}
		};
	}
	
	public static <K, V> MultiValueMap<K,V> newArrayListValueTreeMap() {
		return new MultiValueMap<K,V>(){

			private static final long serialVersionUID = 3297475092070289351L;

			@Override
			protected Map<K, Collection<V>> newMap() {
				return new TreeMap<K, Collection<V>>();
			}
			
			@Override
			protected Collection<V> newCollection() {
				return new ArrayList<V>();
			}
		};
	}
	
	public Collection<V> put(K key, V... values){
		// A null or empty array adds nothing and creates no entry; it only returns the key's
		// current collection, or null if the key is absent.
		if (values == null || values.length == 0) {
			return map.get(key);
		}
		return put(key, Arrays.asList(values));
	}
	
	/**
	 * 添加一组值(不会删除原有的值)
	 * @param key
	 * @param values
	 * @return
	 */
	@Override
	public Collection<V> put(K key, Collection<V> values) {
		// Unlike Map.put, values are merged and the return is the key's live collection after
		// adding, not the old value. With the default hash set, put("a",1,2) then put("a",2,3)
		// leaves {1,2,3}; an array-list map would hold [1,2,2,3].
		if (values == null || values.isEmpty()) {
			return map.get(key);
		}
		Collection<V> valueSet = map.get(key);
		if (valueSet == null) {
			valueSet = newCollection();
			map.put(key, valueSet);
		}
		valueSet.addAll(values);
		return valueSet;
	}

	/**
	 * 获取所有值
	 * @param key
	 * @return
	 */
	@Override
	public Collection<V> get(Object key) {
		return map.get(key);
	}
	
	public int size(K key) {
		Collection<V> values = map.get(key);
		if (values != null) {
			return values.size();
		}
		return 0;
	}

	/**
	 * 总共多少个值(每个key下的值分别计数)
	 * @return
	 */
	public int totalSize() {
		// Sums per-key sizes, so a value under two keys counts twice: {a=[1,2], b=[2]} gives 3,
		// while size() gives 2.
		int sum = 0;
		for (K key : this.keySet()) {
			sum += this.size(key);
		}
		return sum;
	}
	
	/**
	 * 总共有多少个key
	 * @return
	 */
	@Override
	public int size() {
		return map.size();
	}

	@Override
	public boolean isEmpty() {
		return map.isEmpty();
	}

	/**
	 * 删除key和值的对应关系
	 * @param k
	 * @param v
	 * @return
	 */
	@Override
	public boolean remove(Object k, Object v) {
		Collection<V> valueSet = map.get(k);
		if (valueSet == null) {
			return false;
		}
		boolean ret = valueSet.remove(v);
		// Dropping the emptied key keeps containsKey, size and keySet in step with keys that still
		// hold values.
		if (valueSet.isEmpty()) {
			map.remove(k);
		}
		return ret;
	}

	@Override
	public boolean containsKey(Object key) {
		return map.containsKey(key);
	}

	/**
	 * 需要遍历所有值，性能较差
	 */
	@Override
	public boolean containsValue(Object value) {
		for (Collection<V> c : map.values()) {
			if (c != null && !c.isEmpty()) {
				if (c.contains(value)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 是否包含全部的值
	 * @param key
	 * @param values
	 * @return
	 */
	public boolean containsAll(K key, V... values) {
		if (values == null || values.length == 0) {
			return map.containsKey(key);
		}
		return this.containsAll(key, Arrays.asList(values));
	}

	public boolean containsAll(K key, Collection<V> values) {
		// An absent key gives false even for an empty values collection; a present key with an
		// empty one gives true.
		if (!map.containsKey(key)){
			return false;
		}
		return map.get(key).containsAll(values);
	}
	
	/**
	 * 取第一个值
	 * @param key
	 * @return
	 */
	public V getFirst(K key) {
		Collection<V> values = map.get(key);
		if (values != null) {
			// The first value follows the collection type: any element of a hash set, the smallest
			// of a tree set, the earliest added for a list.
			return values.iterator().next();
		}
		return null;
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
	public void putAll(Map<? extends K, ? extends Collection<V>> m) {
		// Unlike put, this replaces an existing collection for a key instead of merging values
		// into it.
		if (m == null || m.isEmpty()) {
			return;
		}
		map.putAll(m);
	}

	@Override
	public Collection<V> remove(Object key) {
		return map.remove(key);
	}

	@Override
	public Collection<Collection<V>> values() {
		return map.values();
	}

	/**
	 * 把所有的值放入一个集合
	 * @return
	 */
	public Collection<V> allValues2Collection(){
		// Merges into a fresh collection of the same kind, so set-backed maps drop values repeated
		// across keys: {a=[1,2], b=[2]} yields {1,2} with hash sets but [1,2,2] with array lists.
		Collection<V> result = this.newCollection();
		for (Collection<V> c : map.values()) {
			result.addAll(c);
		}
		return result;
	}
	@Override
	public Set<java.util.Map.Entry<K, Collection<V>>> entrySet() {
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
