package com._21cn.framework.message.rpc.mina.test;

import com._21cn.framework.message.Message;
import com._21cn.framework.message.MessageListener;
import com._21cn.framework.message.MessageSender;
import com._21cn.framework.message.rpc.RequestMessage;

/**
 * 测试服务端的sayHello主题：回复"hello:"加请求内容。
 */
public class SayHelloListener implements MessageListener {
	/**
	 * Casts assume an rpc sender and a RequestMessage; body "bob" is answered with "hello:bob",
	 * and false stops further listeners.
	 */
	public boolean onReceived(Message message, MessageSender sender) {
		((com._21cn.framework.message.rpc.MessageSender) sender).sendResponse((RequestMessage) message, "hello:"
				+ message.getBody());
		return false;
	}
}
