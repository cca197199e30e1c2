/*
 * Starts two members of one JGroups group in this JVM and puts both message service
 * implementations through the same checks. These cover membership views, delivery by topic, by
 * listener chain and by destination address, and a member leaving the view. STACK is public so
 * other tests can form a group on the same loopback TCP stack.
 */
package com._21cn.framework.message.jgroups;

import static org.junit.Assert.*;

import com._21cn.framework.message.Message;
import com._21cn.framework.message.MessageListener;
import com._21cn.framework.message.MessageSender;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Two members of one group in this JVM, on a TCP stack bound to 127.0.0.1.
 */
public class JgroupsMessageServiceTest {
	/**
	 * Members bind ports 7800 to 7810 on loopback and find each other through the fixed TCPPING
	 * host list at 7800 and 7801.
	 */
	public static final String STACK = "TCP(bind_addr=127.0.0.1;start_port=7800;end_port=7810;loopback=true)"
			+ ":TCPPING(initial_hosts=127.0.0.1[7800],127.0.0.1[7801];port_range=1;timeout=2000;num_initial_members=2)"
			+ ":MERGE2(min_interval=5000;max_interval=10000):FD_SOCK:VERIFY_SUSPECT(timeout=1500)"
			+ ":pbcast.NAKACK(gc_lag=0;retransmit_timeout=300,600,1200):UNICAST(timeout=300,600,1200)"
			+ ":pbcast.STABLE:pbcast.GMS(join_timeout=3000;print_local_addr=false)";

	/**
	 * A listener that keeps every body it receives. Its return value, passOn, decides whether the
	 * message goes on to the next listener in the chain.
	 */
	static class Recorder implements MessageListener {
		final BlockingQueue<Object> bodies = new LinkedBlockingQueue<Object>();
		final boolean passOn;

		Recorder(boolean passOn) {
			this.passOn = passOn;
		}

		public boolean onReceived(Message message, MessageSender sender) {
			bodies.add(message.getBody());
			return passOn;
		}

		Object next() throws InterruptedException {
			// Waits up to five seconds and returns null if nothing came.
			return bodies.poll(5, TimeUnit.SECONDS);
		}
	}

	@Test
	public void jchannelServiceDeliversByTopicChainAndAddress() throws Exception {
		MessageServiceJchannelImpl a = new MessageServiceJchannelImpl(), b = new MessageServiceJchannelImpl();
		for (MessageServiceJchannelImpl s : new MessageServiceJchannelImpl[] { a, b }) {
			s.setProtocolStackString(STACK);
			s.setBindIpAddress("127.0.0.1");
			s.start();
		}
		try {
			exercise(a, b);
		} finally {
			b.destroy();
			a.destroy();
		}
	}

	@Test
	public void notificationBusServiceDeliversByTopicChainAndAddress() throws Exception {
		MessageServiceNotificationBusImpl a = new MessageServiceNotificationBusImpl(), b = new MessageServiceNotificationBusImpl();
		for (MessageServiceNotificationBusImpl s : new MessageServiceNotificationBusImpl[] { a, b }) {
			s.setProtocolStackString(STACK);
			s.setBindIpAddress("127.0.0.1");
			s.start();
		}
		try {
			exercise(a, b);
		} finally {
			b.destroy();
			a.destroy();
		}
	}

	private void exercise(JgroupsMessageService a, JgroupsMessageService b) throws Exception {
		// Waits up to five seconds for a to see b. Each member's view also holds itself.
		for (int i = 0; i < 50 && !a.getAddressSet().contains(b.getLocalAddress()); i++) {
			Thread.sleep(100);
		}
		assertTrue(a.getAddressSet().contains(b.getLocalAddress()));
		assertTrue(a.getAddressSet().contains(a.getLocalAddress()));
		assertTrue(b.getAddressSet().contains(a.getLocalAddress()));
		Recorder onTopic = new Recorder(false), first = new Recorder(true), stopper = new Recorder(false), never = new Recorder(true);
		b.getTopicListenerMap().put("cache", onTopic);
		b.getListenerList().add(first);
		b.getListenerList().add(stopper);
		b.getListenerList().add(never);
		Recorder self = new Recorder(false);
		a.getListenerList().add(self);

		// A message on the "cache" topic reaches b's topic listener and not b's chain, since
		// first's first body must later be "y". a's own chain also receives it.
		a.send(new Message("cache", "x"));
		assertEquals("x", onTopic.next());
		assertEquals("x", self.next());

		Message unicast = new Message("chat", "y");
		unicast.setDestAddress(b.getLocalAddress());
		// With a destination address only b gets the message: a hears nothing within half a
		// second.
		a.send(unicast);
		assertEquals("y", first.next());
		assertEquals("y", stopper.next());
		assertNull(self.bodies.poll(500, TimeUnit.MILLISECONDS));
		// stopper returns false, so never, which comes after it, gets nothing, and first holds no
		// second body.
		assertTrue(first.bodies.isEmpty() && never.bodies.isEmpty());

		Object left = b.getLocalAddress();
		// After close, a's view must drop b within five seconds.
		b.close();
		for (int i = 0; i < 50 && a.getAddressSet().contains(left); i++) {
			Thread.sleep(100);
		}
		assertFalse(a.getAddressSet().contains(left));
	}
}
