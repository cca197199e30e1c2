/*
 * Implements every Client request variant on top of the abstract getSender(host). Each overload
 * builds a RequestMessage or HardTaskRequestMessage, the pending variants passing true as the
 * third constructor argument, and funnels into syncSend or asyncSend. Both obtain a sender, send
 * once and close the sender in finally, so it is released even when sending throws.
 */
package com._21cn.framework.message.rpc;

/**
 * 用getSender(host)实现各种请求方式；发送后总是关闭发送者，池化的会话由此回到池中。
 */
public abstract class AbstractClient implements Client {

	public Object syncRequest(String topic, Object body) throws RPCException {
		// A null host and ttl -1 mean any host and the sender's default wait.
		return syncRequest(null, topic, body, -1);
	}

	public Object syncRequest(String host, String topic, Object body, int ttl) throws RPCException {
		return syncSend(host, new RequestMessage(topic, body), ttl);
	}

	public Object syncRequestHardTask(String host, String topic, Object body, int ttl) throws RPCException {
		return syncSend(host, new HardTaskRequestMessage(topic, body), ttl);
	}

	public void asyncRequest(String topic, Object body) {
		asyncRequest(null, topic, body);
	}

	public void asyncRequest(String host, String topic, Object body) {
		asyncSend(host, new RequestMessage(topic, body));
	}

	public void asyncRequestPending(String topic, Object body) {
		asyncRequestPending(null, topic, body);
	}

	public void asyncRequestPending(String host, String topic, Object body) {
		asyncSend(host, new RequestMessage(topic, body, true));
	}

	public void asyncRequestHardTask(String host, String topic, Object body) {
		asyncSend(host, new HardTaskRequestMessage(topic, body));
	}

	public void asyncRequestHardTaskPending(String host, String topic, Object body) {
		asyncSend(host, new HardTaskRequestMessage(topic, body, true));
	}

	protected Object syncSend(String host, RequestMessage request, int ttl) throws RPCException {
		// Only a positive ttl overrides the request's wait; 0 or -1 leaves it unchanged.
		if (ttl > 0) {
			request.setPendingTTL(ttl);
		}
		MessageSender sender = getSender(host);
		try {
			// Blocks for the response; an RPCException propagates after close has run.
			return sender.syncSendRequest(request);
		} finally {
			sender.close();
		}
	}

	protected void asyncSend(String host, RequestMessage request) {
		MessageSender sender = getSender(host);
		try {
			sender.asyncSendRequest(request);
		} finally {
			sender.close();
		}
	}
}
