package com._21cn.framework.message.rpc.mina;

import static org.junit.Assert.*;

import com._21cn.framework.message.Message;
import com._21cn.framework.message.MessageListener;
import com._21cn.framework.message.MessageSender;
import com._21cn.framework.message.rpc.AsyncMessageReceiver;
import com._21cn.framework.message.rpc.MessageReceiverAdaptor;
import com._21cn.framework.message.rpc.RequestMessage;
import com._21cn.framework.message.rpc.RPCException;
import com._21cn.framework.message.rpc.ResponseMessage;
import com._21cn.framework.util.SpringContainer;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The server and the client pool as their Spring files build them, on 127.0.0.1:8888.
 */
public class MinaRpcTest {
	private static SpringContainer server;
	private static ClientSupport client;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new SpringContainer("spring.rpc.mina.server.xml");
		DefaultRPCServer rpcserver = (DefaultRPCServer) server.getBean("rpcserver");
		for (int i = 0; i < 50 && rpcserver.getStatus() != 0; i++) {
			Thread.sleep(100);
		}
		assertEquals(0, rpcserver.getStatus());
		client = ClientSpringSupport.getInstance("sessionPool");
	}

	@AfterClass
	public static void stop() {
		ClientSpringSupport.destroy();
		server.destroy();
	}

	@Test
	public void syncRequestsByTopicAndHostGetTheListenersReply() throws Exception {
		assertEquals("hello:hi", client.syncRequest("sayHello", "hi"));
		assertEquals("hello:a", client.syncRequest("test1", "sayHello", "a", 5));
		assertEquals("hello:b", client.syncRequestHardTask("test2", "sayHello", "b", 5));
		assertTrue(client.checkStatus());
		assertTrue(client.getSessionPool().getAllStatisticsInfo().contains("test1"));
		DefaultRPCServer rpcserver = (DefaultRPCServer) server.getBean("rpcserver");
		assertTrue(rpcserver.getStatisticsInfo().length() > 0);
	}

	@Test
	public void unknownTopicComesBackAsRemoteError() {
		long start = System.currentTimeMillis();
		try {
			client.syncRequest(null, "noSuchTopic", "x", 30);
			fail();
		} catch (RPCException e) {
			assertEquals(6, e.getCode());
		}
		assertTrue(System.currentTimeMillis() - start < 5000);
	}

	@Test
	public void asyncRepliesReachTheClientReceiverAndLeaveThePendingList() throws Exception {
		SessionPool pool = client.getSessionPool();
		AsyncMessageReceiver receiver = (AsyncMessageReceiver) ((SessionHandlerAdaptor) pool.sessionHandler)
				.getMessageReceiver();
		final BlockingQueue<ResponseMessage> replies = new LinkedBlockingQueue<ResponseMessage>();
		receiver.getListenerMap().put("say*", new MessageListener() {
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

		client.asyncRequestHardTask("test1", "sayHello", "q");
		assertEquals("hello:q", replies.poll(5, TimeUnit.SECONDS).getResult());
	}

	@Test
	public void pendingRequestIsResentAfterARemoteErrorUpToItsLimit() throws Exception {
		DefaultRPCServer rpcserver = (DefaultRPCServer) server.getBean("rpcserver");
		MessageReceiverAdaptor serverReceiver = (MessageReceiverAdaptor) ((SessionHandlerAdaptor) rpcserver.getSessionHandler())
				.getMessageReceiver();
		final AtomicInteger calls = new AtomicInteger();
		serverReceiver.getListenerMap().put("flaky", new MessageListener() {
			public boolean onReceived(Message message, MessageSender sender) {
				if (calls.incrementAndGet() == 1) {
					throw new IllegalStateException("first call fails");
				}
				((com._21cn.framework.message.rpc.MessageSender) sender).sendResponse((RequestMessage) message, "ok");
				return false;
			}
		});
		AsyncMessageReceiver receiver = (AsyncMessageReceiver) ((SessionHandlerAdaptor) client.getSessionPool().sessionHandler)
				.getMessageReceiver();
		final BlockingQueue<ResponseMessage> replies = new LinkedBlockingQueue<ResponseMessage>();
		receiver.getListenerMap().put("flaky", new MessageListener() {
			public boolean onReceived(Message message, MessageSender sender) {
				replies.add((ResponseMessage) message);
				return false;
			}
		});
		RequestMessage request = new RequestMessage("flaky", "r", true);
		request.setResendLimit(1);
		com._21cn.framework.message.rpc.MessageSender sender = client.getSender("test1");
		sender.asyncSendRequest(request);
		sender.close();
		ResponseMessage reply = replies.poll(5, TimeUnit.SECONDS);
		assertEquals("ok", reply.getResult());
		assertEquals("r", reply.getRequestBody());
		assertEquals(2, calls.get());
	}

	@Test
	public void clientFromThePropertiesFile() throws Exception {
		ClientSupport fromProperties = ClientSupport.getIntance();
		try {
			assertEquals(2, fromProperties.getHostSet().size());
			assertEquals("hello:x", fromProperties.syncRequest("test2", "sayHello", "x", 5));
		} finally {
			fromProperties.getSessionPool().destroy();
		}
	}
}
