/*
 * A client that gets its connections from a SessionPool: each host maps to a pooled session, and
 * the pool's factory ids form the host set.
 */
package com._21cn.framework.message.rpc.cindy;

import com._21cn.framework.message.rpc.AbstractClient;
import com._21cn.framework.message.rpc.Client;
import com._21cn.framework.message.rpc.MessageSender;

import java.util.Set;

/** 
 * Client 实现的cindy版本
 */
public class ClientSupport extends AbstractClient implements Client {
	protected SessionPool sessionPool = null;

	@Override
	public MessageSender getSender(String host) {
		// A new MessageSenderAdaptor is made on each call and wraps the pool's session for that
		// host.
		return new MessageSenderAdaptor(sessionPool.getSession(host));
	}

	public boolean checkStatus() throws Exception {
		return sessionPool.checkStatus();
	}

	@Override
	public Set<String> getHostSet() {
		return sessionPool.getFactoryIdSet();
	}

	public SessionPool getSessionPool() {
		return sessionPool;
	}

	public void setSessionPool(SessionPool sessionPool) {
		if (sessionPool == null) {
			throw new NullPointerException("sessionPool can not be null.");
		}
		this.sessionPool = sessionPool;
	}
}
