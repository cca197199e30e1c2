package com._21cn.framework.message.rpc;

import com._21cn.framework.message.Message;

/**
 * Receives a message together with the sender it arrived from.
 */
public interface MessageReceiver {

	/**
	 * The sender is the one the message arrived from.
	 */
	public void onReceived(Message message, MessageSender sender);
}
