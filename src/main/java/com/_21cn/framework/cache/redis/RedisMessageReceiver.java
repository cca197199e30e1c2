package com._21cn.framework.cache.redis;

/**
 * <pre>
 * 消息监听接口
 * </pre>
 * 
 * 
 */
public interface RedisMessageReceiver{
	
	/**
	 * 订阅成功以后获取队列里面的消息
	 * @param channel
	 * @param message
	 */
	void onMessage(String channel, Object message);
	
	/**
	 * 订阅模式成功后获取消息
	 * @param pattern
	 * @param channel
	 * @param message
	 */
	void onPatternMessage(String pattern, String channel, Object message);
}
