/*
 * Client-side receiver that pairs each response with its pending async request by sequence before
 * the topic dispatch inherited from MessageReceiverAdaptor.
 */
package com._21cn.framework.message.rpc;

import com._21cn.framework.message.Message;

/**
 * 客户端接收器：异步待决请求的响应到达时，从待决管理器中取下请求，把请求内容放入响应后按主题分发；
 * 远端返回异常时，在请求的重发限制次数内重发。
 */
public class AsyncMessageReceiver extends MessageReceiverAdaptor {
	protected AsyncPendingManager asyncPendingManager = null;

	@Override
	public void onReceived(Message message, MessageSender sender) {
		if (message instanceof ResponseMessage && asyncPendingManager != null) {
			int seq = message.getSequence();
			RequestMessage request = asyncPendingManager.getRequest(seq);
			if (request != null) {
				// An ExceptionMessage under the resend limit is resent and not dispatched; with a
				// limit of 2 the third failure is dispatched.
				if (message instanceof ExceptionMessage
						&& asyncPendingManager.getResendCount(seq) < request.getResendLimit()) {
					asyncPendingManager.resend(seq);
					return;
				}
				((ResponseMessage) message).setRequestBody(request.getBody());
				// Removed only after the final response, so a resent request stays findable by its
				// sequence.
				asyncPendingManager.removeRequest(seq);
			}
		}
		// Unmatched responses and non-response messages are still dispatched.
		super.onReceived(message, sender);
	}

	public void setAsyncPendingManager(AsyncPendingManager asyncPendingManager) {
		this.asyncPendingManager = asyncPendingManager;
	}
}
