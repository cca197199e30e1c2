/*
 * Static helpers for collections: joining arrays or collections into strings with an optional
 * separator and quote, splitting strings by a regex into sets or lists of strings, ints or longs,
 * slicing lists, and removing, copying or indexing map entries. The collection overloads of join
 * convert to an array and share the array version. The varargs map helpers wrap their arguments in
 * a list and delegate to the collection versions. Unparseable numbers are logged and skipped,
 * while a failed property read in convert is logged and ends that conversion with whatever was
 * built so far.
 */
package com._21cn.framework.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.log4j.Logger;

public class CollectionUtil {
    
    /**
     * Receives the warnings for unparseable numbers and failed property reads.
     */
    private static Logger log = Logger.getLogger(CollectionUtil.class);
    
    /**
     * 连接集合内所有成员
     * 
     * @param separate 分割符
     * @param c
     * @return
     */
    public static String join(String separate, Collection<?> c) {
        return join(separate, null, c);
    }
    
    public static String join(String separate, String quote, Collection<?> c) {
        // A null collection yields null and an empty one yields the empty string before the array
        // version is reached.
        if (c == null)
            return null;
        if (c.size() == 0)
            return "";
        return join(separate, quote, c.toArray());
    }
    
    /**
     * 连接数组内所有成员
     * 
     * @param separate 分割符
     * @param a
     * @return
     */
    public static <T> String join(String separate, T[] a) {
        return join(separate, null, a);
    }
    
    /**
     * Elements are appended through StringBuilder, so a null element shows as null; join(",", "'",
     * [a, b]) gives 'a','b'.
     */
    public static <T> String join(String separate, String quote, T[] a) {
        if (a == null)
            return null;
        if (a.length == 0)
            return "";
        
        StringBuilder sb = new StringBuilder();
        // and stays false through the first element, so the separator goes only between elements;
        // if separate is empty, and never turns true and the elements run together.
        boolean and = false;
        boolean addSeparate = !StringUtil.isEmpty(separate);
        boolean addQuote = !StringUtil.isEmpty(quote);
        for (Object o : a) {
            if (and)
                sb.append(separate);
            else if (addSeparate)
                and = true;
            if (addQuote)
                sb.append(quote).append(o).append(quote);
            else
                sb.append(o);
        }
        return sb.toString();
    }
    
    /**
     * 将字符串string按连接符串separateRegex切割成Set.
     * 
     * @param string 需要被切割的字符串,如a,b,c,e,f:a:b:c,etf;不支持a b c
     * @param separateRegex 可为:或,
     */
    public static Set<String> parseStringSet(String string, String separateRegex) {
        // TreeSet sorts and drops duplicates, so "b,a,b" split on "," gives [a, b]; pieces are not
        // trimmed.
        Set<String> result = new TreeSet<String>();
        if (!StringUtil.isEmpty(string)) {
            // separateRegex is a regular expression, so characters such as | or . must be escaped
            // to split on them literally, and split drops trailing empty pieces.
            String[] sArray = string.split(separateRegex);
            for (String s : sArray) {
                result.add(s);
            }
            return result;
        } else {
            return result;
        }
    }
    
    /**
     * 将字符串string按连接符串separateRegex切割成List.
     * 
     * @param string 需要被切割的字符串,如a,b,c,e,f:a:b:c,etf,a b c;
     * @param separateRegex 可为:^,,a b c(space)
     */
    public static List<String> parseStringList(String string, String separateRegex) {
        // Non-empty input yields Arrays.asList over the split array, a fixed-size list whose add
        // and remove throw UnsupportedOperationException; empty input yields a modifiable
        // ArrayList.
        if (!StringUtil.isEmpty(string)) {
            String[] sArray = string.split(separateRegex);
            return Arrays.asList(sArray);
        } else {
            return new ArrayList<String>();
        }
    }
    
    /**
     * 将整数字符串numbers按连接符串separateRegex切割成Set.
     * 
     * @param numbers 需要被切割的整数字符串,如1,2,3,5,8
     * @param separateRegex 可为:^,
     */
    public static Set<Integer> parseIntegrSet(String numbers, String separateRegex) {
        // Each piece is trimmed before parsing; a blank or non-numeric piece, or one outside int
        // range, throws and is logged and skipped, so "3, 1,x,3" gives [1, 3].
        Set<Integer> result = new TreeSet<Integer>();
        if (!StringUtil.isEmpty(numbers)) {
            String[] numArray = numbers.split(separateRegex);
            for (String num : numArray) {
                try {
                    result.add(Integer.parseInt(num.trim()));
                } catch (Exception e) {
                    log.warn("parseIntegrSet(),numbers:" + numbers + ", separateRegex="
                            + separateRegex, e);
                    e.printStackTrace();
                }
            }
            return result;
        } else {
            return result;
        }
    }
    
    public static Set<Long> parseLongSet(String numbers, String separateRegex) {
        // Same as parseIntegrSet but parses to long.
        Set<Long> result = new TreeSet<Long>();
        if (!StringUtil.isEmpty(numbers)) {
            String[] numArray = numbers.split(separateRegex);
            for (String num : numArray) {
                try {
                    result.add(Long.parseLong(num.trim()));
                } catch (Exception e) {
                    log.warn("parseLongSet(),numbers:" + numbers + ", separateRegex="
                            + separateRegex, e);
                    e.printStackTrace();
                }
            }
            return result;
        } else {
            return result;
        }
    }
    
    /**
     * 将整数字符串numbers按连接符串separateRegex切割成集合List.
     * 
     * @param numbers 需要被切割的整数字符串,如1,2,3,5,8
     * @param separateRegex 可为:^,
     */
    public static List<Integer> parseIntegrList(String numbers, String separateRegex) {
        // Keeps input order and duplicates, unlike the set versions; bad pieces are still logged
        // and skipped.
        List<Integer> result = new ArrayList<Integer>();
        if (!StringUtil.isEmpty(numbers)) {
            String[] numArray = numbers.split(separateRegex);
            for (String num : numArray) {
                try {
                    result.add(Integer.parseInt(num.trim()));
                } catch (Exception e) {
                    log.warn("parseIntegrList(),numbers:" + numbers + ", separateRegex="
                            + separateRegex, e);
                    e.printStackTrace();
                }
            }
            return result;
        } else {
            return result;
        }
    }
    
    public static List<Long> parseLongList(String numbers, String separateRegex) {
        List<Long> result = new ArrayList<Long>();
        if (!StringUtil.isEmpty(numbers)) {
            String[] numArray = numbers.split(separateRegex);
            for (String num : numArray) {
                try {
                    result.add(Long.parseLong(num.trim()));
                } catch (Exception e) {
                    log.warn("parseLongList(),numbers:" + numbers + ", separateRegex="
                            + separateRegex, e);
                    e.printStackTrace();
                }
            }
            return result;
        } else {
            return result;
        }
    }
    
    /**
     * 获取子集合
     * 
     * @param src 原集合
     * @param target 目标集合，如果为<code>null</code>，则创建新的
     * @param start 起始位置
     * @param end 结束位置
     * @return 子集合
     */
    public static <E> List<E> getSubList(List<E> src, List<E> target, int start, int end) {
        // Appends the src elements from start up to, but not including, end to target, or to a new
        // ArrayList when target is null, and returns that list.
        List<E> result = target;
        if (target == null)
            result = new ArrayList<E>();
        // A start beyond the source size returns the list untouched, a start equal to the size
        // copies nothing, and a negative start makes src.get throw.
        if (src.size() < start)
            return result;
        // end is clamped to the size: with size 5, start 2 and end 10, indices 2, 3 and 4 are
        // copied; an end at or below start copies nothing.
        end = (end > src.size()) ? src.size() : end;
        
        for (int i = start; i < end; i++) {
            result.add(src.get(i));
        }
        return result;
    }
    
    public static <E> List<E> getSubList(List<E> list, int start, int end) {
        return getSubList(list, null, start, end);
    }
    
    public static <K, V> Map<K, V> removeKeys(Map<K, V> map, K... keys) {
        Collection<K> kc = null;
        // A non-null keys array is wrapped as a list; a null array passes on as null, which leads
        // to an empty result.
        if (keys != null && keys.length >= 0)
            kc = Arrays.asList(keys);
        return removeKeys(map, kc);
    }
    
    /**
     * 从map中移除keys中的键, 并且返回被移除的条目.
     * 
     * @param map
     * @param keys
     * @return
     */
    public static <K, V> Map<K, V> removeKeys(Map<K, V> map, Collection<K> keys) {
        // The result is a TreeMap when map is one and a HashMap otherwise.
        Map<K, V> result = new HashMap<K, V>();
        if (map instanceof TreeMap)
            result = new TreeMap<K, V>();
        // The checks run in this order, so an empty key list gives an empty result even for a null
        // map, while a null or empty map given keys returns map itself.
        if (keys == null || keys.size() == 0)
            return result;
        if (map == null || map.isEmpty())
            return map;
        
        for (K key : keys)
            if (map.containsKey(key))
                result.put(key, map.remove(key));
        
        return result;
    }
    
    /**
     * 从map中移除值在values中的条目, 并且返回原map.
     * 
     * @param map
     * @param values
     * @return
     */
    public static <K, V> Map<K, V> removeValues(Map<K, V> map, V... values) {
        Collection<V> vc = null;
        if (values != null && values.length >= 0)
            vc = Arrays.asList(values);
        return removeValues(map, vc);
    }
    
    /**
     * 移除map中被值包含的key
     * 
     * @param map 原map
     * @param values 被移除的值集合
     * @return 原map
     */
    public static <K, V> Map<K, V> removeValues(final Map<K, V> map, Collection<V> values) {
        // Every path returns map itself; an empty map or an empty value list leaves it unchanged.
        if (map == null || map.isEmpty())
            return map;
        if (values == null || values.size() == 0)
            return map;
        
        Map<K, V> result;
        try {
            // Creates an instance of map's own class through its no-arg constructor, falling back
            // to TreeMap or HashMap when that fails.
            result = map.getClass().newInstance();
        } catch (Exception ignore) {
            if (map instanceof TreeMap)
                result = new TreeMap<K, V>();
            else
                result = new HashMap<K, V>();
        }
        // 移除值在 values 中的条目.
        synchronized (map) {
            Iterator<Map.Entry<K, V>> it = map.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<K, V> entry = it.next();
                // Membership follows the equality rules of the values collection's contains.
                if (values.contains(entry.getValue())) {
                    result.put(entry.getKey(), entry.getValue());
                    // Removing through the iterator avoids ConcurrentModificationException during
                    // the scan.
                    it.remove();
                }
            }
        }
        return map;
    }
    
    public static <K, V> Map<K, V> copyMap(Map<K, V> src, Map<K, V> target, Collection<K> keys) {
        // Copies into target the src entries whose keys are listed, creating a TreeMap or HashMap
        // to match src when target is null; the values are shared references, not copies.
        Map<K, V> result = target;
        // A null src returns target as given, possibly null; an empty src or key list returns the
        // target or new map without copying.
        if (src == null)
            return result;
        if (result == null) {
            if (src instanceof TreeMap)
                result = new TreeMap<K, V>();
            else
                result = new HashMap<K, V>();
        }
        if (src.isEmpty())
            return result;
        if (keys == null || keys.size() == 0)
            return result;
        
        // Listed keys that are absent from src are skipped, and a key already present in target is
        // overwritten.
        for (K key : keys)
            if (src.containsKey(key))
                result.put(key, src.get(key));
        
        return result;
    }
    
    public static <K, V> Map<K, V> copyMap(Map<K, V> src, Map<K, V> target, K... keys) {
        Collection<K> kc = null;
        if (keys != null && keys.length >= 0)
            kc = Arrays.asList(keys);
        return copyMap(src, target, kc);
    }
    
    public static <K> Map<K, ?> subMap(final Map<K, ?> map, Collection<K> keys) {
        // target is null here, so a new map is always built.
        return copyMap(map, null, keys);
    }
    
    public static <K> Map<K, ?> subMap(final Map<K, ?> map, K... keys) {
        Collection<K> kc = null;
        if (keys != null && keys.length >= 0)
            kc = Arrays.asList(keys);
        return subMap(map, kc);
    }
    
    /**
     * Indexes each element of src under the value of its keyField property, read through
     * ReflectUtil; null elements and null keys are skipped, and a later element with the same key
     * replaces an earlier one.
     */
    public static <K, V> Map<K, V> convert(Collection<V> src, Map<K, V> target, String keyField) {
        Map<K, V> result = target;
        if (src == null)
            return result;
        if (result == null)
            result = new HashMap<K, V>();
        try {
            for (V obj : src) {
                if (obj == null)
                    continue;
                // The key is cast to K unchecked.
                K key = (K) ReflectUtil.getPropertyValue(obj, keyField);
                if (key != null)
                    result.put(key, obj);
            }
            return result;
        } catch (Exception ex) {
            // A failed property read stops the loop; entries put before it stay in the returned
            // map.
            log.warn("convert(),src=" + src + ", keyField=" + keyField, ex);
            ex.printStackTrace();
        }
        return result;
    }
    
    public static <K, V> MultiValueMap<K, V> convert(Collection<V> src, MultiValueMap<K, V> target,
            String keyField) {
        // Same loop as the Map version, but it fills a MultiValueMap, created by
        // newArrayListValueHashMap when target is null.
        MultiValueMap<K, V> result = target;
        if (src == null)
            return result;
        if (result == null)
            result = MultiValueMap.newArrayListValueHashMap();
        try {
            for (V obj : src) {
                if (obj == null)
                    continue;
                K key = (K) ReflectUtil.getPropertyValue(obj, keyField);
                if (key != null)
                    result.put(key, obj);
            }
            return result;
        } catch (Exception ex) {
            log.warn("convert(),src=" + src + ", keyField=" + keyField, ex);
            ex.printStackTrace();
        }
        return result;
    }
    
    public static <K, V> Map<K, V> toMap(Collection<V> src, String keyField) {
        // Casting null to Map selects the Map overload of convert rather than the MultiValueMap
        // one.
        return convert(src, (Map<K, V>) null, keyField);
    }
    
    public static <K, V> MultiValueMap<K, V> toMultiValueMap(Collection<V> src, String keyField) {
        // Casting null to MultiValueMap selects the MultiValueMap overload.
        return convert(src, (MultiValueMap<K, V>) null, keyField);
    }
    
}
