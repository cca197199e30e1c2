/*
 * Pub/sub variant of CustomJmsTemplate whose constructor makes destination names resolve to
 * topics. The publish overloads mirror send, using -1 for template defaults and taking lifetimes
 * in seconds.
 */
package com._21cn.framework.message.jms;

import javax.jms.DeliveryMode;

public class TopicJmsTemplate extends CustomJmsTemplate {

	public TopicJmsTemplate() {
		this.setPubSubDomain(true);
	}

	public void publish(String topic, Object message) {
		this.sendMessage(topic, message, -1, -1, -1);
	}

	public void publish(String topic, Object message, boolean persistent) {
		this.send(topic, message, persistent, -1, -1);
	}

	public void publish(String topic, Object message, int priority) {
		this.sendMessage(topic, message, -1, priority, -1);
	}

	public void publish(String topic, Object message, long ttl) {
		// ttl is in seconds and converted to milliseconds, as in CustomJmsTemplate.send.
		this.sendMessage(topic, message, -1, -1, ttl * 1000);
	}

	public void publish(String topic, Object message, boolean persistent, int priority, long ttl) {
		int deliveryMode = persistent ? DeliveryMode.PERSISTENT : DeliveryMode.NON_PERSISTENT;
		this.sendMessage(topic, message, deliveryMode, priority, ttl * 1000);
	}

}
