package com._21cn.framework.message;

/**
 * 消息监听接口
 */
public interface MessageListener {
	/**
	 * @return true 交给下一个监听者继续处理；false 已处理，不再传递
	 */
	public boolean onReceived(Message message, MessageSender sender);
}
