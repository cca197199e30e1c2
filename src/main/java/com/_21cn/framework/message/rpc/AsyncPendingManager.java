/*
 * Defines storage for pending requests keyed by sequence number, holding each request's sender and
 * resend count.
 */
package com._21cn.framework.message.rpc;

public interface AsyncPendingManager {
	public boolean addRequest(RequestMessage rm, MessageSender ms);

	public MessageSender getSender(int seq);

	public RequestMessage getRequest(int seq);

	public void removeRequest(int seq);

	public void resend(int seq);

	public int getResendCount(int seq);
}
