/*
 * RPC client contract: synchronous calls return the remote result or throw RPCException,
 * asynchronous calls return without a result, and getSender and getHostSet expose the senders and
 * hosts behind them.
 */
package com._21cn.framework.message.rpc;

import java.util.Set;

/**
 * RPC客户端接口。host为会话池中的工厂名，null表示任一主机；ttl为等待响应的秒数，小于等于0时用发送者的缺省值。
 */
public interface Client {
	public Object syncRequest(String topic, Object body) throws RPCException;

	public Object syncRequest(String host, String topic, Object body, int ttl) throws RPCException;

	public Object syncRequestHardTask(String host, String topic, Object body, int ttl) throws RPCException;

	public void asyncRequest(String topic, Object body);

	public void asyncRequest(String host, String topic, Object body);

	public void asyncRequestPending(String topic, Object body);

	public void asyncRequestPending(String host, String topic, Object body);

	public void asyncRequestHardTask(String host, String topic, Object body);

	public void asyncRequestHardTaskPending(String host, String topic, Object body);

	/**
	 * The one primitive AbstractClient builds every request variant on.
	 */
	public MessageSender getSender(String host);

	public Set<String> getHostSet();
}
