package com._21cn.framework.cache.redis;

/**
 * <pre>
 * 基于redis的消息队列
 * </pre>
 * 
 * 
 */

public interface RedisMessageQueue {
	
	/**
	 * 消息发布
	 * 
	 * @param channel
	 * @param message
	 * @return
	 */
	long publish(String channel, Object message);
	
	/**
	 * 订阅指定频道
	 * 当频道存在消息时会执行MessageListener的方法，请在初始化RedisCache的时候指定
	 * 这个方法马上就会返回，不过别急着在后面加退出线程的代码
	 * 
	 * @param channels
	 */
	void subscribe(String... channels);
	
	/**
	 * 依照规则匹配订阅
	 * 
	 * @param patterns
	 */
	void subscribePattern(String... patterns);
	
	/**
	 * 取消一切的订阅
	 */
	void unsubscribe();
	
	/**
	 * 取消规则订阅
	 * 
	 * @param patterns
	 */
	void unsubscribePattern(String... patterns);
	
	/**
	 * 取消订阅
	 * 
	 * @param channels
	 */
	void unsubscribe(String... channels);
}
