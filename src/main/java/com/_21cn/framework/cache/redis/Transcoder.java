package com._21cn.framework.cache.redis;

/**
 * <p>
 * 值存储转化的接口，可以理解为值的序列化和反序列化
 * </p>
 * 
 */

public interface Transcoder<T> {

	/**
	 * 判断数据是否需要异步解析
	 * 
	 * @param d
	 * @return
	 */
	public boolean asyncDecode(byte[] d);

	/**
	 * 对存储对象编码
	 * 
	 * @param o
	 * @return
	 */
	public byte[] encode(T o);

	/**
	 * 存取值的时候解码
	 * 
	 * @param d
	 * @return
	 */
	public T decode(byte[] d);

	/**
	 * 最大储存的字节数
	 * 
	 * @return
	 */
	public int getMaxSize();

	/**
	 * 依照配置前缀产生一个相对真正的key
	 * 
	 * @param keys
	 * @return
	 */
	public byte[][] getKeyBytes(String... keys);

	/**
	 * 依照配置前缀产生一个相对真正的key
	 * 
	 * @param key
	 * @return
	 */
	public byte[] getKeyBytes(String key);

	/**
	 * 以默认的utf-8编码返回原始key的字符串
	 * 
	 * @param b
	 *            字节数组信息
	 * @return
	 */
	public String getKeyString(byte[] b);
	
}
