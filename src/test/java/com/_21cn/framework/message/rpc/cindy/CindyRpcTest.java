package com._21cn.framework.message.rpc.cindy;

import static org.junit.Assert.*;

import com._21cn.framework.message.Message;
import com._21cn.framework.message.MessageListener;
import com._21cn.framework.message.MessageSender;
import com._21cn.framework.message.rpc.AsyncMessageReceiver;
import com._21cn.framework.message.rpc.RPCException;
import com._21cn.framework.message.rpc.ResponseMessage;
import com._21cn.framework.util.SpringContainer;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The cindy server and client pool as their Spring files build them, on 127.0.0.1:8889, over the
 * cindy replacement in stubs/.
 */
public class CindyRpcTest {
	private static SpringContainer server;
	private static DefaultRPCServer rpcserver;
	private static ClientSupport client;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new SpringContainer("spring.rpc.cindy.server.xml");
		rpcserver = (DefaultRPCServer) server.getBean("rpcserver");
		rpcserver.start();
		for (int i = 0; i < 50 && rpcserver.getStatus() != Constants.STATUS_INIT; i++) {
			Thread.sleep(100);
		}
		client = ClientSpringSupport.getInstance("sessionPool");
	}

	@AfterClass
	public static void stop() {
		ClientSpringSupport.destroy();
		server.destroy();
	}

	@Test
	public void syncRequestsGetTheListenersReply() throws Exception {
		assertEquals("hello:hi", client.syncRequest("sayHello", "hi"));
		assertEquals("hello:a", client.syncRequest("test1", "sayHello", "a", 5));
		assertEquals("hello:b", client.syncRequestHardTask("test2", "sayHello", "b", 5));
		try {
			client.syncRequest(null, "noSuchTopic", "x", 30);
			fail();
		} catch (RPCException e) {
			assertEquals(6, e.getCode());
		}
	}

	@Test
	public void asyncPendingReplyReachesTheClientReceiver() throws Exception {
		SessionPool pool = client.getSessionPool();
		AsyncMessageReceiver receiver = (AsyncMessageReceiver) ((SessionHandlerAdaptor) pool.sessionHandler)
				.getMessageReceiver();
		final BlockingQueue<ResponseMessage> replies = new LinkedBlockingQueue<ResponseMessage>();
		receiver.getListenerMap().put("sayHello", new MessageListener() {
			public boolean onReceived(Message message, MessageSender sender) {
				replies.add((ResponseMessage) message);
				return false;
			}
		});
		client.asyncRequestPending("sayHello", "p");
		ResponseMessage reply = replies.poll(5, TimeUnit.SECONDS);
		assertEquals("hello:p", reply.getResult());
		assertEquals("p", reply.getRequestBody());
		assertNull(pool.asyncPendingManager.getRequest(reply.getSequence()));
	}

	@Test
	public void healthCheckAndStatistics() throws Exception {
		assertTrue(client.checkStatus());
		assertTrue(client.syncRequest("sayHello", "count me") != null);
		assertTrue(rpcserver.getStatisticsInfo().contains("sessionCount"));
		assertTrue(rpcserver.getStatusInfo().contains("127.0.0.1"));
		assertTrue(client.getSessionPool().getStatisticsInfo().contains("sessionCount"));
		assertTrue(client.getSessionPool().getStatusInfo(true).contains("test1"));
	}
}
