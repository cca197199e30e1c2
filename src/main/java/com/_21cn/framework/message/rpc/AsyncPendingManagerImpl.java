/*
 * Tracks outstanding async requests by sequence in a concurrent map, each entry holding the
 * request, the sender it went out on and its resend count, so a response or failure can find the
 * request and resend it on the same sender.
 */
package com._21cn.framework.message.rpc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 待决请求表，按序号保存请求、发送者和重发次数，容量取自Configuration。
 */
public class AsyncPendingManagerImpl implements AsyncPendingManager {
	private static class Pending {
		final RequestMessage request;
		final MessageSender sender;
		volatile int resendCount = 0;

		Pending(RequestMessage request, MessageSender sender) {
			this.request = request;
			this.sender = sender;
		}
	}

	private int maxSize = Configuration.getMaxSizeOfAsyncPendingManager();
	private Map<Integer, Pending> pendingMap = new ConcurrentHashMap<Integer, Pending>();

	public boolean addRequest(RequestMessage rm, MessageSender ms) {
		// Refuses with false once maxSize entries are pending; the caller decides what to do with
		// the request.
		if (pendingMap.size() >= maxSize) {
			return false;
		}
		// A request whose sequence is already pending replaces the old entry and resets its count
		// to 0.
		pendingMap.put(rm.getSequence(), new Pending(rm, ms));
		return true;
	}

	public MessageSender getSender(int seq) {
		Pending pending = pendingMap.get(seq);
		return pending == null ? null : pending.sender;
	}

	public RequestMessage getRequest(int seq) {
		Pending pending = pendingMap.get(seq);
		return pending == null ? null : pending.request;
	}

	public void removeRequest(int seq) {
		pendingMap.remove(seq);
	}

	public void resend(int seq) {
		Pending pending = pendingMap.get(seq);
		if (pending != null) {
			pending.resendCount++;
			// Resends on the original sender; unknown sequences are ignored.
			pending.sender.send(pending.request);
		}
	}

	public int getResendCount(int seq) {
		Pending pending = pendingMap.get(seq);
		// An unknown sequence reads as 0 resends.
		return pending == null ? 0 : pending.resendCount;
	}
}
