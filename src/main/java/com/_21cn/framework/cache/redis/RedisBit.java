package com._21cn.framework.cache.redis;

/**
 * <pre>
 * 缓存系统的bit操作接口
 * </pre>
 *
 */

public interface RedisBit{
	
	/**
	 * 设值某个索引位
	 * 这个是bitcache初始化时指定的key的位值
	 * @param offset
	 * @param value
	 * @return
	 */
	public boolean setBit(int offset, boolean value);
	
	/**
	 * 设值某个索引位
	 * @param key
	 * @param offset
	 * @param value
	 * @return
	 */
	public boolean setBit(String key, int offset, boolean value);
	
	/**
	 * 取某个索引位的值
	 * 这个是bitcache初始化时指定的key的位值
	 * @param offset
	 * @return
	 */
    public boolean getBit(int offset);
    
    /**
	 * 取某个索引位的值
	 * @param key 
	 * @param offset
	 * @return
	 */
	public boolean getBit(String key, int offset);
}
