/*
 * Minimal sending contract: send a message, close, report the local address.
 */
package com._21cn.framework.message;

/**
 * 消息发送接口
 */
public interface MessageSender {
	public void send(Message message);

	public void close();

	public Object getLocalAddress();
}
