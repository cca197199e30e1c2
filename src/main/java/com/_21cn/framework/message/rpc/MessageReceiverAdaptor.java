/*
 * Dispatches each incoming message to the listener registered for its topic. A request with no
 * listener, or whose listener throws a RuntimeException, gets an ExceptionMessage sent back with
 * the same sequence so the caller can match the failure; other messages are only logged in those
 * cases.
 */
package com._21cn.framework.message.rpc;

import com._21cn.framework.message.Message;
import com._21cn.framework.message.MessageListener;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 按主题把消息分发给监听者。请求找不到监听者或监听者抛出异常时，向请求方回送ExceptionMessage。
 */
public class MessageReceiverAdaptor implements MessageReceiver {
	protected Logger log = Logger.getLogger(getClass());

	/**
	 * LinkedHashMap keeps registration order; lookup is by exact topic, and a null topic matches
	 * only a null key.
	 */
	protected Map<String, MessageListener> listenerMap = new LinkedHashMap<String, MessageListener>();

	protected MessageListener getTopicListener(String topic) {
		return listenerMap.get(topic);
	}

	public void onReceived(Message message, MessageSender sender) {
		MessageListener listener = getTopicListener(message.getTopic());
		try {
			if (listener != null) {
				// The listener's boolean return value is ignored here.
				listener.onReceived(message, sender);
			} else if (message instanceof RequestMessage) {
				log.error("no listener for topic: " + message);
				sender.send(new ExceptionMessage(message.getSequence(), message.getTopic(), "no listener for topic: "
						+ message.getTopic()));
			}
		} catch (RuntimeException e) {
			log.error("error on message: " + message, e);
			if (message instanceof RequestMessage) {
				sender.send(new ExceptionMessage(message.getSequence(), message.getTopic(), e));
			}
		}
	}

	public Map<String, MessageListener> getListenerMap() {
		return listenerMap;
	}

	public void setListenerMap(Map<String, MessageListener> listenerMap) {
		// putAll merges rather than replaces, so repeated calls add listeners and the later one
		// wins on the same topic.
		this.listenerMap.putAll(listenerMap);
	}
}
