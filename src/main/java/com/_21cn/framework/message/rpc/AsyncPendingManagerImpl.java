package com._21cn.framework.message.rpc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 待决请求表，按序号保存请求、发送者和重发次数，容量取自Configuration。
 */
public class AsyncPendingManagerImpl implements AsyncPendingManager {
	private int maxSize = Configuration.getMaxSizeOfAsyncPendingManager();
	private Map<Integer, Object[]> pendingMap = new ConcurrentHashMap<Integer, Object[]>();

	public boolean addRequest(RequestMessage rm, MessageSender ms) {
		if (pendingMap.size() >= maxSize) {
			return false;
		}
		pendingMap.put(rm.getSequence(), new Object[] { rm, ms, 0 });
		return true;
	}

	public MessageSender getSender(int seq) {
		Object[] entry = pendingMap.get(seq);
		return entry == null ? null : (MessageSender) entry[1];
	}

	public RequestMessage getRequest(int seq) {
		Object[] entry = pendingMap.get(seq);
		return entry == null ? null : (RequestMessage) entry[0];
	}

	public void removeRequest(int seq) {
		pendingMap.remove(seq);
	}

	public void resend(int seq) {
		Object[] entry = pendingMap.get(seq);
		if (entry != null) {
			entry[2] = (Integer) entry[2] + 1;
			((MessageSender) entry[1]).send((RequestMessage) entry[0]);
		}
	}

	public int getResendCount(int seq) {
		Object[] entry = pendingMap.get(seq);
		return entry == null ? 0 : (Integer) entry[2];
	}
}
