/*
 * A request message that adds a pending flag, a pending time-to-live and a resend limit to the
 * base message fields.
 */
package com._21cn.framework.message.rpc;

import com._21cn.framework.message.Message;

import java.io.Serializable;

/** 
 * 请求消息
 */
public class RequestMessage extends Message implements Serializable {

	private static final long serialVersionUID = -9166818350349684114L;
	/**
	 * Transient, like resendLimit, so neither is serialized; after Java deserialization both read
	 * 0, not their initial values.
	 */
	protected transient int pendingTTL = -1;
	protected boolean pending = false;
	
	/**
	 * 消息发送限制次数
	 */
	protected transient int resendLimit = 0;

	public RequestMessage() {
		super();
	}

	public RequestMessage(String topic, Object body) {
		super(topic, body);
	}

	public RequestMessage(String topic, Object body, boolean pending) {
		super(topic, body);
		setPending(pending);
	}

	/**
	 * Passing a TTL always marks the request pending; the TTL is given in seconds.
	 */
	public RequestMessage(String topic, Object body, int pendingTTL) {
		super(topic, body);
		setPending(true);
		setPendingTTL(pendingTTL);
	}

	@Override
	public String toString() {
		return new StringBuilder().append(sequence).append(":").append(stamp).append(":").append(pendingTTL).append(":")
				.append(pending).append(":").append(topic).append(":").append(body).toString();
	}

	public int getPendingTTL() {
		return pendingTTL;
	}

	public void setPendingTTL(int pendingTTL) {
		// Stored in milliseconds: setPendingTTL(30) keeps 30000, which getPendingTTL returns.
		this.pendingTTL = pendingTTL * 1000;
	}

	public boolean isPending() {
		return pending;
	}

	public void setPending(boolean pending) {
		this.pending = pending;
	}

	public int getResendLimit() {
		return resendLimit;
	}

	public void setResendLimit(int resendLimit) {
		this.resendLimit = resendLimit;
	}
}
