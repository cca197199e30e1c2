/*
 * Extends Spring's JmsTemplate so each message can carry its own delivery mode, priority and
 * time-to-live. With QoS enabled, sendMessage writes these onto the message headers through a
 * MessagePostProcessor, and doSend reads them back for the producer call. With QoS disabled, both
 * paths fall back to the template's own settings. In every overload -1 means "use the template
 * default", and lifetimes are given in seconds and sent on in milliseconds.
 */
package com._21cn.framework.message.jms;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;

import org.apache.log4j.Logger;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.core.MessagePostProcessor;

public class CustomJmsTemplate extends JmsTemplate {

	protected Logger log = Logger.getLogger(this.getClass());

	/**
	 * Whether to enable message qos feature.
	 */
	private boolean messageQosEnabled = false;

	public boolean isMessageQosEnabled() {
		return messageQosEnabled;
	}

	/**
	 * Whether to enable message qos feature.
	 * @param messageQosEnabled
	 */
	public void setMessageQosEnabled(boolean messageQosEnabled) {
		this.messageQosEnabled = messageQosEnabled;
	}

	@Override
	protected void doSend(MessageProducer producer, Message message) throws JMSException {
		if (isMessageQosEnabled()) {
			// JMSExpiration should take preference over timeToLive of jmsTemplate, even though the
			// timeToLive of jmsTemplate is not 0.
			long time = message.getJMSExpiration();
			// The post-processor stored expiration as timestamp plus ttl, so subtracting the
			// timestamp recovers the ttl: timestamp 1000 and expiration 61000 give 60000. With no
			// timestamp the header already holds the raw ttl, and a negative value is clamped to
			// 0, which JMS treats as never expiring.
			if (time > message.getJMSTimestamp() && message.getJMSTimestamp() > 0) {
				time = time - message.getJMSTimestamp();
			} else if (time < 0) {
				time = 0;
			}
			producer.send(message, message.getJMSDeliveryMode(), message.getJMSPriority(), time);
		} else {
			super.doSend(producer, message);
		}
	}

	public void send(String topic, Object message) {
		this.sendMessage(topic, message, -1, -1, -1);
	}

	public void send(String topic, Object message, boolean persistent) {
		// Passing -1 seconds becomes -1000 ms, which is still negative, so sendMessage uses the
		// template's default time-to-live.
		this.send(topic, message, persistent, -1, -1);
	}

	public void send(String topic, Object message, int priority) {
		this.sendMessage(topic, message, -1, priority, -1);
	}

	public void send(String topic, Object message, long secondsToLive) {
		// Converts seconds to milliseconds: 30 gives 30000.
		this.sendMessage(topic, message, -1, -1, secondsToLive * 1000);
	}

	public void send(String topic, Object message, boolean persistent, int priority, long secondsToLive) {
		int deliveryMode = persistent ? DeliveryMode.PERSISTENT : DeliveryMode.NON_PERSISTENT;
		this.sendMessage(topic, message, deliveryMode, priority, secondsToLive * 1000);
	}

	protected void sendMessage(String destinationName, Object message, final int deliveryMode, final int priority, final long timeToLive) {
		if (!isMessageQosEnabled()) {
			log.warn("special timeToLive,priority,timeToLive not supported, will use jmsTemplate default setting");
			super.convertAndSend(destinationName, message);
		} else {
			super.convertAndSend(destinationName, message, new MessagePostProcessor() {
				public Message postProcessMessage(Message jmsMessage) throws JMSException {
					// Only the two JMS constants are accepted, so the -1 passed by the overloads
					// selects the template's delivery mode.
					int jmsDeliveryMode = ((deliveryMode == DeliveryMode.NON_PERSISTENT) || (deliveryMode == DeliveryMode.PERSISTENT)) ? deliveryMode
							: getDeliveryMode();
					jmsMessage.setJMSDeliveryMode(jmsDeliveryMode);
					// JMS priorities run from 0 to 9, so any value outside that range, such as -1,
					// selects the template priority.
					jmsMessage.setJMSPriority((priority <= 9) && (priority >= 0) ? priority : getPriority());
					long ttl = (timeToLive < 0) ? getTimeToLive() : timeToLive;
					// The ttl becomes an absolute expiration only when timestamps are on and ttl
					// is positive; a ttl of 0 stays 0, meaning no expiry.
					if (isMessageTimestampEnabled()) {
						long timestamp = System.currentTimeMillis();
						if (ttl > 0) {
							ttl = ttl + timestamp;
						}
						jmsMessage.setJMSTimestamp(timestamp);
					}
					jmsMessage.setJMSExpiration(ttl);
					return jmsMessage;
				}
			});
		}
	}

}
