package com._21cn.framework.cache.redis;

import java.util.List;
import java.util.Map;

/**
 * List operations, where the side flag is true for the left end. Values pushed to one end go in
 * one at a time, so push(a, b, c) leaves c at the head, while rightPush(a, b, c) keeps a, b, c in
 * order at the tail. Blocking pops take a timeout in seconds and, per their docs, only honor it
 * when a single key is given. The multi-key pop returns a Map keyed by list name.
 * rightPopAndLeftPush moves one value atomically, so using the same key for source and destination
 * rotates the list: [a, b, c] becomes [c, a, b]. insert finds pivot by value and returns the
 * resulting list length. remove returns how many values it actually removed, which may be fewer
 * than count.
 */
public interface RedisList {
	
	/**
	 * 从左边插入多个值
	 * @param value
	 * @return 返回插入成功的值的个数
	 */
	long push(Object... value);
	
	/**
	 * 从右边插入多个值
	 * @param value
	 * @return 返回插入成功的值的个数
	 */
	long rightPush(Object... value);

	/**
	 * 插入值
	 * @param side true左侧插入
	 * @param onlyIfExist
	 * @return
	 */
	long push(boolean side, boolean onlyIfExist, Object... value);
	
	/**
	 *  插入值
	 * @param key
	 * @param side true左侧插入
	 * @param onlyIfExist
	 * @return
	 */
	long push(String key, boolean side,  boolean onlyIfExist, Object... value);
	
	/**
	 * 左侧出来并删除一个值
	 * @return 第一个值
	 */
	Object pop();
	
	/**
	 * 左侧出来并删除一个值
	 * @param timeoutInSecond 阻塞时间，单位是秒（仅仅在只有一个key的时候有效才有效）
	 * @return 第一个值
	 */
	Object pop(int timeoutInSecond);
	
	/**
	 * 右侧出来并删除一个值
	 * @return 第一个值
	 */
	Object rightPop();
	
	/**
	 * 右侧出来并删除一个值
	 * @param timeoutInSecond 阻塞时间，单位是秒（仅仅在只有一个key的时候有效才有效）
	 * @return 第一个值
	 */
	Object rightPop(int timeoutInSecond);
	
	/**
	 * 
	 * @param key
	 * @param side true左侧出来
	 * @return 第一个值
	 */
	Object pop(String key, boolean side);
	
	/**
	 * 
	 * @param timeoutInSecond 阻塞时间，单位是秒（仅仅在只有一个key的时候有效）
	 * @param side true左侧出来
	 * @param keys
	 * @return
	 */
	Map<String, ?> pop(int timeoutInSecond, boolean side, String... keys);
	
	/**
	 * 原子性的在原始list的右侧出来并从左侧进入目标list
	 * @param source
	 * @param destination
	 * @return  从左侧进入目标list的值
	 */
	Object rightPopAndLeftPush(String source, String destination);
	
	/**
	 * 原子性的在原始list的右侧出来并从左侧进入目标list，针对指定key
	 * @param destination
	 * @return  从左侧进入目标list的值
	 */
	Object rightPopAndLeftPush(String destination);
	
	/**
	 * 和rightPopAndLeftPush(String, String)类似，但是会带有阻塞时间
	 * @param timeoutInSecond
	 * @param source
	 * @param destination
	 * @return  从左侧进入目标list的值
	 */
	Object rightPopAndLeftPush(int timeoutInSecond, String source, String destination);
	
	/**
	 * 和rightPopAndLeftPush(String)类似，但是会带有阻塞时间
	 * @param timeoutInSecond
	 * @param destination
	 * @return  从左侧进入目标list的值
	 */
	Object rightPopAndLeftPush(int timeoutInSecond, String destination);
	
	/**
	 * 获取某个单元格里面的值，不删除那个值
	 * @param index
	 * @return 返回某个单元格的值
	 */
	Object get(int index);
	
	/**
	 * @param key
	 * @param index
	 * @return 返回某个单元格的值
	 */
	Object get(String key, int index);
	
	/**
	 * 从列表中移除count个值
	 * @param count
	 * @param value
	 * @return 成功移除的个数
	 */
	long remove(int count, Object value);
	
	/**
	 * 从列表中移除count个值
	 * @param count
	 * @param value
	 * @return 成功移除的个数
	 */
	long remove(String key, int count, Object value);
	
	/**
	 * 把指定位置的值赋值为value
	 * @param index
	 * @param value
	 * @return 
	 */
	String set(int index, Object value);
	
	/**
	 * 把指定位置的值赋值为value
	 * @param index
	 * @param value
	 * @return 
	 */
	String set(String key, int index, Object value);
	
	/**
	 * 用来在列表中找到pivot的位置，并插入vaule值
	 * @param before true前面插入
	 * @param pivot
	 * @param value
	 * @return 最后插入位置后list的长度
	 */
	long insert(boolean before, Object pivot, Object value);
	
	/**
	 * 用来在列表中找到pivot的位置，并插入vaule值
	 * @param key
	 * @param before true前面插入
	 * @param pivot
	 * @param value
	 * @return 最后插入位置后list的长度
	 */
	long insert(String key, boolean before, Object pivot, Object value);
	
	/**
	 * 集合的大小
	 * @return
	 */
	long size();
	
	/**
	 * 集合的大小
	 * @return
	 */
	long size(String key);
	
	/**
	 * 常规列表分页功能实现
	 * @param pageNo
	 * @param pageSize
	 * @return
	 */
	List<?> page(int pageNo, int pageSize);
	
	/**
	 * 类似于分页功能空间
	 * @param key
	 * @param pageNo
	 * @param pageSize
	 * @return
	 */
	List<?> page(String key, int pageNo, int pageSize);
	
	/**
	 * 返回范围内所有的数据
	 * 这个最好在小数据集合中使用
	 * @param start
	 * @param end
	 * @return
	 */
	List<?> range(int start, int end);
	
	/**
	 * 返回范围内所有的数据
	 * 
	 * @param key
	 * @param start
	 * @param end
	 * @return
	 */
	List<?> range(String key, int start, int end);
	
	/**
	 * 截取中间部分，删除两端的值
	 * @param start
	 * @param end
	 * @return
	 */
	String trim(int start, int end);
	
	/**
	 * 针对指定key的list
	 * 
	 * @param key
	 * @param start
	 * @param end
	 * @return
	 */
	String trim(String key, int start, int end);
	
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
	 * @param alignByLeft
	 * @return
	 */
	List<?>  sort(int start, int end, boolean asc, boolean alignByLeft);
	
	/**
	 * @param by
	 * @return
	 */
	List<?> sort(int start, int end, String by);
	
	/**
	 * 
	 * @param asc
	 * @param alignByLeft
	 * @param get
	 * @return
	 */
	List<?> sort(int start, int end, boolean asc, boolean alignByLeft, String get);
}
