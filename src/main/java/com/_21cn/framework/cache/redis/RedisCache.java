package com._21cn.framework.cache.redis;

import com._21cn.framework.cache.Cache;

import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * <p>
 * redis的高层次封装
 * </p>
 * <p>
 * 1、对外屏蔽底层细节
 * </p>
 * <p>
 * 2、封装了Transcoder，对外屏蔽细节
 * </p>
 * 
 * 
 */
public interface RedisCache extends Cache {

	/**
	 * set操作，当返回的值小于0的时候会出现下面情况： -1为非数字值，0为key不存够，1成功
	 * 
	 * @param key
	 * @param value
	 * @param persist
	 *            如果true则设置为持久层
	 * @return 当返回的值小于0的时候会出现下面情况： -1为非数字值，0为key不存够，1成功，
	 *         其他根据命令返回可能为当前value的值
	 */
	public long set(String key, Object value, boolean persist);
	
	/**
	 * 多值set
	 * 
	 * @param keys
	 * @param values
	 * @return 是否全部将相应的keys设置为values,一个失败则返回0
	 */
	public long multiSet(String[] keys, Object[] values);
	
	/**
	 * 多值set
	 * 
	 * @param keys
	 * @param values
	 * @param persist
	 *            如果true则设置为持久层
	 * @return 是否全部将相应的keys设置为values,一个失败则返回0
	 */
	public long multiSet(String[] keys, Object[] values, boolean persist);

	/**
	 * 返回旧值，并设置一个新值
	 * 
	 * @param key
	 * @param value
	 * @return 旧值
	 */
	public Object getAndSet(String key, Object value);

	/**
	 * 获取生存时间
	 * 
	 * @param key
	 * @return
	 */
	public long getTTLSeconds(String key);

	/**
	 * 设置为持久对象
	 * 
	 * @param key
	 * @return
	 */
	public long setPersist(String key);

	/**
	 * 设置生命时间
	 * 
	 * @param key
	 * @param seconds
	 * @return
	 */
	public long setTTLSeconds(String key, int seconds);

	/**
	 * 设置到期时间（使用unix时间戳）
	 * 
	 * @param key
	 * @param expireTime
	 * @return
	 */
	public long setExpireTime(String key, Date expireTime);

	/**
	 * 新名称存在时覆盖
	 * 
	 * @param oldKey
	 * @param newKey
	 */
	public String rename(String oldKey, String newKey);

	/**
	 * 新名称存在时覆盖
	 * 
	 * @param oldKey
	 * @param newKey
	 */
	public String rename(String oldKey, String newKey, boolean overWriteIfNewKeyExist);

	/**
	 * 获取指定key存储的值的数据类型
	 * 
	 * @param key
	 * @return
	 */
	public String getType(String key);
	
	/**
	 * 通过此获取为对象的类型
	 * @param key
	 * @return
	 */
	public Object getObjectByType(String key);
	
	/**
	 * 通过此获取为对象的类型
	 * 这个主要是处理collection类型的对象知道其子对象的真实类型
	 * @param key
	 * @return
	 */
	public Object getObjectByType(Transcoder<Object> transcoder, String key);

	/**
	 * 通过正则表达式取所有的key
	 * 
	 * @param pattern
	 * @return
	 */

	public Set<String> getKeys(String pattern);

	/**
	 * 
	 * @param keys
	 * @return 与key的数组对应的值,如果key不存在
	 */
	public List<?> multiGet(String... keys);

	/**
	 * 排序，参数含义和redis的sort命令保持一致
	 * 
	 * @param key
	 * @return
	 */
	public List<?> sort(String key, int start, int end, boolean asc,
			boolean alignByLeft, String by, String get, String... other);

	/**
	 * Returns an object bound to key. Its methods without a key argument act on that key, and the
	 * overloads taking a key act on the one given instead.
	 */
	public RedisString getRedisString(String key);

	public RedisNumber getRedisNumber(String key);
	
	/**
	 * 如果想使用bit方式存值，那请单独初始化这个对象，初始化的key为bit操作的key
	 * @param key
	 * @return
	 */
	public RedisBit getRedisBit(String key);

	/**
	 * The form with childTranscoder lets list elements be decoded to their real type, as
	 * getObjectByType describes for collections.
	 */
	public RedisList getRedisList(String key);

	public RedisList getRedisList(Transcoder<Object> childTranscoder,
			String key);

	public RedisSet getRedisSet(String key);

	public RedisSet getRedisSet(Transcoder<Object> childTranscoder, String key);

	public RedisSortedSet getRedisSortedSet(String key);

	public RedisSortedSet getRedisSortedSet(
			Transcoder<Object> childTranscoder, String key);

	public RedisHash getRedisHash(String key);

	public RedisHash getRedisHash(Transcoder<Object> childTranscoder, String key);

	/*****************************************************
	 * **** 订阅相关的功能***********************************
	 *****************************************************/
	
	/**
	 * 获取一个订阅对象，请确保在应用初始化时调用，否则会被阻塞
	 * @return
	 */
	@SuppressWarnings("rawtypes")
	public RedisMessageQueue getRedisMessageQueue();
	
	/**
	 * As with the no-argument form, obtain this during application start-up or the call may block.
	 * The receiver gets onMessage for channel subscriptions and onPatternMessage for pattern ones.
	 */
	public RedisMessageQueue getRedisMessageQueue(Transcoder<Object> childTranscoder, RedisMessageReceiver receiver);

	/*****************************************************
	 * **** 其他***********************************
	 *****************************************************/

	public Transcoder<Object>  getTranscoder();

	/**
	 * The transcoder encodes values and, through getKeyBytes, builds the real key from the
	 * configured prefix. Swapping it after data is written can make existing keys unreachable or
	 * their values undecodable.
	 */
	public void setTranscoder(Transcoder<Object> transcoder);

}
