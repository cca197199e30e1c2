package com._21cn.framework.cache.redis;

import java.util.List;

/**
 * Operations on one string value. Each method has a form acting on the key this object was created
 * for and a form taking an explicit key.
 */
public interface RedisString {

	String getRange(int start, int end);

	String getRange(String key, int start, int end);

	long setRange(int offset, String value);

	long setRange(String key, int offset, String value);

	/**
	 * 添加字符串
	 * 
	 * @param value
	 * @return 添加后字符串的总长度
	 */
	long append(String value);

	/**
	 * 添加字符串到指定的key上
	 * 
	 * @param key
	 * @param value
	 * @return 添加后字符串的总长度
	 */
	long append(String key, String value);

	long getLength();

	long getLength(String key);

	/**
	 * @return
	 */
	List<?> sort();

	/**
	 * 
	 * @param start
	 * @param end
	 * @return
	 */
	List<?> sort(int start, int end);

	/**
	 * @param asc
	 * @return
	 */
	List<?> sort(int start, int end, boolean asc);

	/**
	 * @param by
	 * @return
	 */
	List<?> sort(int start, int end, String by);

	/**
	 * 
	 * @param alignByASC
	 * @param get
	 * @return
	 */
	List<?> sort(int start, int end, boolean alignByASC, String get);

}
