/*
 * Sends and receives through the custom JMS templates on an ActiveMQ broker embedded in the JVM.
 * It checks that per-message delivery mode, priority and time to live reach the broker, and that
 * plain sends keep the JMS defaults.
 */
package com._21cn.framework.message.jms;

import static org.junit.Assert.*;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.TextMessage;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Against ActiveMQ's broker, embedded in this JVM.
 */
public class JmsTemplatesTest {
	private ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory(
			"vm://jmstest?broker.persistent=false&broker.useJmx=false");
	// the in-JVM broker lives while a connection is open
	private Connection connection;

	@Before
	public void connect() throws Exception {
		// A connection is opened and started before each test so the broker stays up between the
		// template's own calls.
		connection = factory.createConnection();
		connection.start();
	}

	@After
	public void close() throws Exception {
		connection.close();
	}

	@Test
	public void queueMessageCarriesItsOwnDeliveryModePriorityAndTimeToLive() throws Exception {
		CustomJmsTemplate template = new CustomJmsTemplate();
		template.setConnectionFactory(factory);
		template.setMessageQosEnabled(true);
		template.setReceiveTimeout(5000);
		long before = System.currentTimeMillis();
		// Sent non-persistent with priority 7 and a time to live of 60. The expiration check shows
		// the 60 counts in seconds: 60000 ms after the send.
		template.send("jobs", "work", false, 7, 60);
		Message received = template.receive("jobs");
		assertEquals("work", ((TextMessage) received).getText());
		assertEquals(DeliveryMode.NON_PERSISTENT, received.getJMSDeliveryMode());
		assertEquals(7, received.getJMSPriority());
		assertTrue(received.getJMSExpiration() >= before + 60000);

		template.send("jobs", "plain");
		received = template.receive("jobs");
		// A plain send keeps the JMS defaults: persistent delivery and priority 4.
		assertEquals(DeliveryMode.PERSISTENT, received.getJMSDeliveryMode());
		assertEquals(4, received.getJMSPriority());
	}

	@Test
	public void topicSubscriberGetsThePublishedMessage() throws Exception {
		Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		// The consumer subscribes before anything is published, because a non-durable topic
		// subscriber only gets messages published after it exists.
		MessageConsumer consumer = session.createConsumer(session.createTopic("news"));
		TopicJmsTemplate template = new TopicJmsTemplate();
		template.setConnectionFactory(factory);
		template.setMessageQosEnabled(true);
		template.publish("news", "headline", 3);
		Message received = consumer.receive(5000);
		assertEquals("headline", ((TextMessage) received).getText());
		assertEquals(3, received.getJMSPriority());
		template.publish("news", "brief");
		// Without a priority, publish keeps the default of 4.
		assertEquals(4, consumer.receive(5000).getJMSPriority());
	}
}
