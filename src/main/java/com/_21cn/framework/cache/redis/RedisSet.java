package com._21cn.framework.cache.redis;

import java.util.List;
import java.util.Set;

/**
 * Operations on Redis sets. inter, union and diff combine the sets named in childs, and the Store
 * forms write the result to destination instead of returning it. Set difference depends on order,
 * so the first name in childs is the one subtracted from.
 */
public interface RedisSet {

	/**
	 * A set holds each member once, so members already present are not duplicated. The array may
	 * carry several members in one call.
	 */
	long add(Object[] members);

	long add(String child, Object[] members);

	/**
	 * 销数据从一个键移动到另外一个键
	 * 
	 * @param destinationName
	 * @param movedName
	 * @param member
	 * @return
	 */
	long move(String destinationName, String movedName, Object member);

	/**
	 * 删除元素
	 * 
	 * @param members
	 * @return
	 */
	long remove(Object[] members);

	/**
	 * 删除元素
	 * 
	 * @param members
	 * @param child
	 *            如果不为空，进行类型转化
	 * @return
	 */
	long remove(String child, Object[] members);

	/**
	 * 查询元素是否存在
	 * 
	 * @param member
	 * @return 元素存在返回true，否则返回false
	 */
	boolean contains(Object member);

	/**
	 * 查询元素是否存在
	 * @param child
	 *            如果不为空，进行类型转化
	 * 
	 * @param member
	 * @return 元素存在返回true，否则返回false
	 */
	boolean contains(String child, Object member);

	/**
	 * 下次取值的时候将随机删除一个元素
	 * 
	 * @return
	 */
	Object randomPop();

	/**
	 * 下次取值的时候将随机删除一个元素
	 * 
	 * @param child
	 *            如果不为空，进行类型转化
	 * @return
	 */
	Object randomPop(String child);

	/**
	 * 下次取值的时候不会删除
	 * 
	 * @return
	 */
	Object randomGet();

	/**
	 * 下次取值的时候不会删除
	 * 
	 * @param child
	 *            如果不为空，进行类型转化
	 * @return
	 */
	Object randomGet(String child);

	/**
	 * 获取集合的长度
	 * 
	 * @return 集合的长度
	 */
	long size();

	/**
	 * 获取集合的长度
	 * 
	 * @param child
	 *            如果不为空，进行类型转化
	 * @return 集合的长度
	 */
	long size(String child);

	/**
	 * list对应的对象
	 * 
	 * @return
	 */
	Set<?> members();

	/**
	 * list对应的对象
	 * 
	 * @param child
	 *            如果不为空，进行类型转化
	 * @return
	 */
	Set<?> members(String child);

	/**
	 * 集合的交集
	 * 
	 * @param childs
	 * @return
	 */
	Set<?> inter(String[] childs);

	/**
	 * 集合的交集,并将交集保存到destination上
	 * 
	 * @param destination
	 * @param childs
	 * @return
	 */
	long interStore(String destination, String[] childs);

	/**
	 * 集合的并集
	 * 
	 * @param childs
	 * @return
	 */
	Set<?> union(String[] childs);

	/**
	 * 集合的并集,并将并集保存到destination上
	 * 
	 * @param destination
	 * @param childs
	 * @return
	 */
	long unionStore(String destination, String[] childs);

	/**
	 * 
	 * @param childs
	 * @return
	 */
	Set<?> diff(String[] childs);

	/**
	 * 
	 * @param destination
	 * @param childs
	 * @return
	 */
	long diffStore(String destination, String[] childs);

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
	List<?> sort(int start, int end, boolean asc, boolean alignByLeft);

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
	List<?> sort(int start, int end, boolean asc,
			boolean alignByLeft, String get);

}
