package com._21cn.framework.cache.redis;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Operations on one Redis hash. Most methods come in pairs: one acts on the hash this object was
 * created for, and the other takes a leading child string, which the existing docs tie to type
 * conversion. multiGetValue returns a Map keyed by field, so a field repeated in the array yields
 * one entry. setValue with ifNotExist returns 1 when the field was written and 0 when it already
 * existed. incrValue adds a signed increment, so incrValue("n", -3) on a field holding 10 leaves
 * 7.
 */
public interface RedisHash  {

	/**
	 * 设置哈希表值
	 * 
	 * @param field
	 * @param value
	 * @return
	 */
	long setValue(String field, Object value);

	/**
	 * 设置哈希表值
	 * @param child
	 *            如果不为空，进行类型转化
	 * 
	 * @param field
	 * @param value
	 * @return
	 */
	long setValue(String child, String field, Object value);

	/**
	 * 如果键不存在的情况下设置哈希表值
	 * 
	 * @param field
	 * @param value
	 * @return
	 */
	long setValueIfNotExist(String field, Object value);

	/**
	 * 如果键不存在的情况下设置哈希表值
	 * 
	 * @param field
	 * @param value
	 * @param child
	 *            如果不为空，进行类型转化
	 * @return 1成功 0 失败
	 */
	long setValue(String child, String field, Object value,
			boolean ifNotExist);

	/**
	 * 同时设置多个key
	 * 
	 * @param values
	 * @return
	 */
	public String setValue(Map<String, ?> values);

	/**
	 * 同时设置多个key
	 * 
	 * @param values
	 * @param child
	 *            如果不为空，进行类型转化
	 * @return
	 */
	public String setValue(String child, Map<String, ?> values);

	/**
	 * 删除多个字段
	 * 
	 * @param fields
	 * @return
	 */
	public long remove(String[] fields);

	/**
	 * 删除多个字段
	 * 
	 * @param fields
	 * @param child
	 *            如果不为空，进行类型转化
	 * @return
	 */
	public long remove(String child, String[] fields);

	/**
	 * 判断是否存在某个字段
	 * 
	 * @param field
	 * @return
	 */
	public boolean contains(String field);

	/**
	 * 判断是否存在某个字段
	 * @param child
	 *            如果不为空，进行类型转化
	 * 
	 * @param field
	 * @return
	 */
	public boolean contains(String child, String field);

	/**
	 * 获取值
	 * 
	 * @param field
	 * @return
	 */
	public Object getValue(String field);

	/**
	 * 获取值
	 * 
	 * @param field
	 * @param child
	 *            如果不为空，进行类型转化
	 * @return
	 */
	public Object getValue(String child, String field);

	/**
	 * 获取多个值
	 * 
	 * @param fields
	 * @return
	 */
	public Map<String, ?> multiGetValue(String[] fields);

	/**
	 * 获取多个值
	 * 
	 * @param fields
	 * @param child
	 *            如果不为空，进行类型转化
	 * @return
	 */
	public Map<String, ?> multiGetValue(String child, String[] fields);

	/**
	 * 操作字段的值 + increment(增量) The increment can be less than zero as well, so it can actually be used to decrement values.
	 * 
	 * @param field
	 * @param increment
	 */
	public long incrValue(String field, long increment);

	/**
	 * 操作字段的值 + increment(增量) The increment can be less than zero as well, so it can actually be used
	 * to decrement values.
	 * 
	 * @param field
	 * @param increment
	 */
	public long incrValue(String child, String field, long increment);

	/**
	 * 获取集合的长度
	 * 
	 * @return
	 */
	public long size();

	/**
	 * 获取集合的长度
	 * 
	 * @param child
	 * @return
	 */
	public long size(String child);

	/**
	 * map对应的对象
	 * 
	 * @return
	 */
	public Map<String, ?> members();

	/**
	 * map对应的对象
	 * 
	 * @param child
	 *            如果不为空，进行类型转化
	 * @return
	 */
	public Map<String, ?> members(String child);

	/**
	 * 获取所有的keys
	 * 
	 * @return
	 */
	public abstract Set<String> getFieldSet();

	/**
	 * 获取所有的keys
	 * 
	 * @param child
	 *            如果不为空，进行类型转化
	 * @return
	 */
	public abstract Set<String> getFieldSet(String child);

	/**
	 * 获取所有的值
	 * 
	 * @return
	 */
	public List<?> getValueList();

	/**
	 * 获取所有的值
	 * 
	 * @param child
	 *            如果不为空，进行类型转化
	 * @return
	 */
	public List<?> getValueList(String child);

}
