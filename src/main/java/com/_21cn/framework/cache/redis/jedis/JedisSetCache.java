package com._21cn.framework.cache.redis.jedis;

import com._21cn.framework.cache.redis.RedisSet;
import com._21cn.framework.cache.redis.Transcoder;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

/**
 * 基于Jedis实现的Redis缓存 Set 的操作对象
 * 
 */
public class JedisSetCache extends JedisCache implements RedisSet {

	/**
	 * Key used by the overloads that take no key. It is set only in the constructors. In the
	 * overloads that take a key parameter, that parameter shadows this field.
	 */
	private String key = null;

	JedisSetCache( JedisPool pool, String key)
	{
		super(pool);
		this.key = key;
	}
	
	JedisSetCache( JedisPool pool, Transcoder<Object> transcoder, String key)
	{
		super(pool, transcoder);
		this.key = key;
	}
	
	/**
	 * 添加一个或多个成员到当前key的集合中
	 * @param members	要添加到集合的成员
	 * @return 添加到集合中的成员数量
	 */
	@Override
	public long add( Object[] members){
		return add( key, members);
	}

	/**
	 * 添加一个或多个成员到指定Key的集合中
	 * @param key	要添加到的集合的key
	 * @param members	要添加到集合的成员
	 * @return 添加到集合中的成员数量
	 */
	@Override
	public long add( String key, Object[] members){
		// The connection is taken before the try, so the finally block always hands it back,
		// including on the early return for empty input.
		Jedis jedis = pool.getResource();
		try {
			// Redis rejects SADD with no members, so null or empty input returns 0 without calling
			// the server.
			if(members == null || members.length == 0)
				return 0;
			byte[] keyBytes = transcoder.getKeyBytes( key);
			byte[][] valuesBytes = convertObject( members);
			return jedis.sadd( keyBytes, valuesBytes);
		} catch (Exception e) {
			pool.returnBrokenResource(jedis);
			jedis = null;
			e.printStackTrace();
			log.error( "redis sadd() error ", e);
		} finally {
			if (jedis != null) pool.returnResource( jedis);
		}
		// Any failure is logged and reported as 0, the same value as when every member was already
		// present.
		return 0;
	}

	
	/**
	 * 将指定的成员从第一个key移动到第二个key集合中
	 * @param destKey	目标key
	 * @param srckey	源key
	 * @param member	要移动的成员
	 * @return 返回1，当成员被成功移动，否则返回0
	 */
	@Override
	public long move(String destKey, String srckey, Object member){
		Jedis jedis = pool.getResource();
		try {
			byte[] srcKeyBytes = transcoder.getKeyBytes( srckey);
			byte[] destKeyBytes = transcoder.getKeyBytes( destKey);
			byte[] valueBytes = transcoder.encode( member);
			// SMOVE runs atomically on the server. It returns 1 only when the member was in the
			// source set, and 0 otherwise; a failure here also yields 0.
			return jedis.smove(srcKeyBytes, destKeyBytes, valueBytes);
		} catch (Exception e) {
			pool.returnBrokenResource(jedis);
			jedis = null;
			e.printStackTrace();
			log.error( "redis smove() error ", e);
		} finally {
			if (jedis != null) pool.returnResource( jedis);
		}
		return 0;
	}
	
	/**
	 * 批量移除当前集合中的成员
	 * @param members	要移除的成员
	 * @return 从集合中移除的成员数量
	 */
	@Override
	public long remove( Object[] members){
		return remove( key, members);
	}

	/**
	 * 批量移除指定集合中的成员
	 * @param key	要移除成员的集合key
	 * @param members	要移除的成员
	 * @return 返回从集合中移除的元素的个数，不包括不存在的成员
	 */
	@Override
	public long remove( String key, Object[] members){
		Jedis jedis = pool.getResource();
		try {
			if(members == null || members.length == 0)
				return 0;
			byte[] keyBytes = transcoder.getKeyBytes( key);
			byte[][] valuesBytes = convertObject( members);
			return jedis.srem( keyBytes, valuesBytes);
		} catch (Exception e) {
			pool.returnBrokenResource(jedis);
			jedis = null;
			e.printStackTrace();
			log.error( "redis srem() error ", e);
		} finally {
			if (jedis != null) pool.returnResource( jedis);
		}
		return 0;
	}

	/**
	 * 判断当前集合中是否存在指定的成员
	 * @param value	要判断的成员
	 * @return 如果成员元素是集合的成员返回true，否则返回false
	 */
	@Override
	public boolean contains( Object value){
		return contains( key, value);
	}

	/**
	 * 判断指定成员是否存在于指定的集合中
	 * @param key	要判断是否存在于集合的key
	 * @param value	要判断是否存在于集合的成员
	 * @return 如果成员元素是集合的成员返回true，否则返回false
	 */
	@Override
	public boolean contains( String key, Object value){
		Jedis jedis = pool.getResource();
		try {
			// A failure also yields false, so false does not prove the member is absent.
			return jedis.sismember( transcoder.getKeyBytes( key), transcoder.encode( value));
		} catch (Exception e) {
			pool.returnBrokenResource(jedis);
			jedis = null;
			e.printStackTrace();
			log.error( "redis sismember() error ", e);
		} finally {
			if (jedis != null) pool.returnResource( jedis);
		}
		return false;
	}
	
	/**
	 * 从当前集合中随机移除并返回该元素
	 * @return 随机移除元素的值
	 */
	@Override
	public Object randomPop(){
		return randomPop( key);
	}
	
	/**
	 * 从指定集合中随机移除并返回该元素
	 * @param key	要从中随机移除并返回元素的集合key
	 * @return 随机移除元素的值
	 */
	@Override
	public Object randomPop( String key){
		Jedis jedis = pool.getResource();
		try {
			byte[] keyBytes = transcoder.getKeyBytes( key);
			return transcoder.decode( jedis.spop( keyBytes));
		} catch (Exception e) {
			pool.returnBrokenResource(jedis);
			jedis = null;
			e.printStackTrace();
			log.error( "redis spop error ", e);
		} finally {
			if (jedis != null) pool.returnResource( jedis);
		}
		return null;
	}
	
	/**
	 * 返回当前集合的一个随机元素
	 * @return 随机元素
	 */
	@Override
	public Object randomGet(){
		return randomGet( key);
	}
	
	/**
	 * 返回指定集合的一个随机元素
	 * @param key	要从中返回一个随机元素的key
	 * @return 随机元素
	 */
	@Override
	public Object randomGet( String key){
		Jedis jedis = pool.getResource();
		try {
			byte[] keyBytes = transcoder.getKeyBytes( key);
			return transcoder.decode( jedis.srandmember( keyBytes));
		} catch (Exception e) {
			pool.returnBrokenResource(jedis);
			jedis = null;
			e.printStackTrace();
			log.error( "redis srandmember() error ", e);
		} finally {
			if (jedis != null) pool.returnResource( jedis);
		}
		return null;
	}

	/**
	 * 获取当前集合的元素个数
	 * @return 集合的元素个数
	 */
	@Override
	public long size(){
		return size( key);
	}
	
	/**
	 * 获取指定集合的元素个数
	 * @param key	要获取元素个数的key
	 * @return 集合的元素个数
	 */
	@Override
	public long size( String key){
		Jedis jedis = pool.getResource();
		try {
			return jedis.scard( transcoder.getKeyBytes( key));
		} catch (Exception e) {
			pool.returnBrokenResource(jedis);
			jedis = null;
			e.printStackTrace();
			log.error( "redis scard() error ", e);
		} finally {
			if (jedis != null) pool.returnResource( jedis);
		}
		return 0;
	}

	/**
	 * 返回当前集合中的所有成员
	 * @return 集合中的所有成员
	 */
	@Override
	public Set<?> members(){
		return members( key);
	}
	
	/**
	 * 返回指定集合中的所有成员
	 * @param key	要获取所有成员的key
	 * @return 集合中的所有成员
	 */
	@Override
	public Set<?> members( String key){
		Jedis jedis = pool.getResource();
		// The set is created before the try, so a failure returns an empty set rather than null.
		// HashSet keeps no order, and a Redis set has none either.
		Set<Object> result = new HashSet<Object>();
		try {
			Set<byte[]> bytesList = jedis.smembers( transcoder.getKeyBytes( key));
			result.addAll( convertBytesList( bytesList));
		} catch (Exception e) {
			pool.returnBrokenResource(jedis);
			jedis = null;
			e.printStackTrace();
			log.error( "redis smembers error ", e);
			return result;
		} finally {
			if (jedis != null) pool.returnResource( jedis);
		}
		return result;
	}
	
	/**
	 * 返回所有给定集合的交集
	 * @param keys	集合key列表
	 * @return 交集成员的结果集
	 */
	@Override
	public Set<?> inter( String[] keys){
		Jedis jedis = pool.getResource();
		Set<Object> result = new HashSet<Object>();
		try {
			Set<byte[]> bytesList = jedis.sinter( transcoder.getKeyBytes( keys));
			result.addAll( convertBytesList( bytesList));
		} catch (Exception e) {
			pool.returnBrokenResource(jedis);
			jedis = null;
			e.printStackTrace();
			log.error( "redis sinter error ", e);
			return result;
		} finally {
			if (jedis != null) pool.returnResource( jedis);
		}
		return result;
	}
	
	/**
	 * 返回给定集合中的交集并存入到指定的结果集合中
	 * @param destKey	用于存储结果的key
	 * @param keys	给定的key集合
	 * @return 结果集合中元素的个数
	 */
	@Override
	public long interStore( String destKey, String[] keys){
		Jedis jedis = pool.getResource();
		try {
			// The store variants overwrite destKey and return the size of the stored result.
			return jedis.sinterstore( transcoder.getKeyBytes( destKey), transcoder.getKeyBytes( keys));
		} catch (Exception e) {
			pool.returnBrokenResource(jedis);
			jedis = null;
			e.printStackTrace();
			log.error( "redis sinterstore error ", e);
		} finally {
			if (jedis != null) pool.returnResource( jedis);
		}
		return 0;
	}
	
	/**
	 * 返回给定集合的并集
	 * @param keys	集合key列表
	 * @return 并集成员的结果集
	 */
	@Override
	public Set<?> union( String[] keys){
		Jedis jedis = pool.getResource();
		Set<Object> result = new HashSet<Object>();
		try {
			Set<byte[]> bytesList = jedis.sunion( transcoder.getKeyBytes( keys));
			result.addAll( convertBytesList( bytesList));
		} catch (Exception e) {
			pool.returnBrokenResource(jedis);
			jedis = null;
			e.printStackTrace();
			log.error( "redis union() error ", e);
		} finally {
			if (jedis != null) pool.returnResource( jedis);
		}
		return result;
	}
	
	/**
	 * 返回给定集合中的并集并存入到指定的结果集合中
	 * @param destKey	用于存储结果的key
	 * @param keys	给定的key集合
	 * @return 结果集合中元素的个数
	 */
	@Override
	public long unionStore( String destKey, String[] keys){
		Jedis jedis = pool.getResource();
		try {
			return jedis.sunionstore( transcoder.getKeyBytes( destKey), transcoder.getKeyBytes( keys));
		} catch (Exception e) {
			pool.returnBrokenResource(jedis);
			jedis = null;
			e.printStackTrace();
			log.error( "redis sunionstore() error ", e);
		} finally {
			if (jedis != null) pool.returnResource( jedis);
		}
		return 0;
	}
	
	/**
	 * 返回一个集合与给定集合的差集的元素
	 * @param keys	集合key列表
	 * @return 差集成员的结果集
	 */
	@Override
	public Set<?> diff( String[] keys){
		Jedis jedis = pool.getResource();
		Set<Object> result = new HashSet<Object>();
		try {
			// SDIFF keeps the members of the first key that are in none of the later keys, so key
			// order matters: {a, b} gives a minus b, and {b, a} gives b minus a.
			Set<byte[]> bytesList = jedis.sdiff( transcoder.getKeyBytes( keys));
			result.addAll( convertBytesList( bytesList));
		} catch (Exception e) {
			pool.returnBrokenResource(jedis);
			jedis = null;
			e.printStackTrace();
			log.error( "redis sdiff() error ", e);
		} finally {
			if (jedis != null) pool.returnResource( jedis);
		}
		return result;
	}
	
	/**
	 * 返回给定集合的差集并存入到指定的结果集合中
	 * @param destKey	用于存储结果的key
	 * @param keys	给定的key集合
	 * @return 结果集合中元素的个数
	 */
	@Override
	public long diffStore( String destKey, String[] keys){
		Jedis jedis = pool.getResource();
		try {
			return jedis.sdiffstore( transcoder.getKeyBytes( destKey), transcoder.getKeyBytes( keys));
		} catch (Exception e) {
			pool.returnBrokenResource(jedis);
			jedis = null;
			e.printStackTrace();
			log.error( "redis sdiffstore() error ", e);
		} finally {
			if (jedis != null) pool.returnResource( jedis);
		}
		return 0;
	}
	
	/**
	 * 对当前集合进行排序
	 * @return	排序后的集合
	 */
	@Override
	public List<?> sort(){
		// Every sort overload delegates to the inherited seven-argument sort with this instance's
		// key. The last argument is always null from these overloads.
		return sort( key, 0, -1, true, false, null, null);
	}
	
	/**
	 * 对当前集合进行排序
	 * @param start	开始位置
	 * @param end	结束位置，-1为到末尾
	 * @return	排序后的集合
	 */
	@Override
	public List<?> sort( int start, int end){
		return sort( key, start, end, true, false, null, null);
	}
	
	/**
	 * 升序或者降序对当前集合进行排序的结果返回
	 * @param start	开始位置
	 * @param end	结束位置，-1为到末尾
	 * @param asc	true升序，false降序
	 * @param alignByLeft	true按字典排序，false按数值排序
	 * @return	排序后的集合
	 */
	@Override
	public List<?> sort( int start, int end, boolean asc, boolean alignByLeft){
		return sort( key, start, end, asc, alignByLeft, null, null);
	}
	
	/**
	 * 按外部键的值对当前集合进行排序
	 * @param start	开始位置
	 * @param end	结束位置，-1为到末尾
	 * @param by	排序依据的外部键模式，同redis sort的BY
	 * @return	排序后的集合
	 */
	@Override
	public List<?> sort( int start, int end, String by){
		return sort( key, start, end, true, false, by, null);
	}
	
	/**
	 * 升序或者降序对当前集合进行排序，返回按模式取得的外部键的值
	 * @param start	开始位置
	 * @param end	结束位置，-1为到末尾
	 * @param asc	true升序，false降序
	 * @param alignByLeft	true按字典排序，false按数值排序
	 * @param get	取值的外部键模式，同redis sort的GET
	 * @return	排序后的集合
	 */
	@Override
	public List<?> sort( int start, int end, boolean asc, boolean alignByLeft, String get){
		return sort( key, start, end, asc, alignByLeft, null, get);
	}
}
