/*
 * Extends the base message sender with a request call that waits for a result, one that returns at
 * once, and a call that answers a given request.
 */
package com._21cn.framework.message.rpc;

/** 
 * 消息发送接口
 */
public interface MessageSender extends com._21cn.framework.message.MessageSender {
	public Object syncSendRequest(RequestMessage message) throws RPCException;

	public void asyncSendRequest(RequestMessage request);

	public void sendResponse(RequestMessage request, Object response);
}
