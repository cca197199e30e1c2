/*
 * Starts the cindy RPC server and client session pool from their Spring files. It checks
 * synchronous and pending asynchronous requests, the watch servlet, factory ids in a hand-built
 * pool, failure when no reply comes, and the health and statistics reports. The server and client
 * live in static fields, set up once before the class and torn down after it.
 */
package com._21cn.framework.message.rpc.cindy;

import static org.junit.Assert.*;

import com._21cn.framework.message.Message;
import com._21cn.framework.message.MessageListener;
import com._21cn.framework.message.MessageSender;
import com._21cn.framework.message.rpc.AsyncMessageReceiver;
import com._21cn.framework.message.rpc.RPCException;
import com._21cn.framework.message.rpc.RequestMessage;
import com._21cn.framework.message.rpc.ResponseMessage;
import com._21cn.framework.util.SpringContainer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import net.sf.cindy.Session;
import net.sf.cindy.encoder.SerialEncoder;
import net.sf.cindy.session.nio.SocketChannelSession;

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
		// Polls up to five seconds for the server status to reach STATUS_INIT before the client
		// pool is fetched.
		for (int i = 0; i < 50 && rpcserver.getStatus() != Constants.STATUS_INIT; i++) {
			Thread.sleep(100);
		}
		client = ClientSpringSupport.getInstance("sessionPool");
	}

	@AfterClass
	public static void stop() {
		// The client pools are destroyed first, then the server container.
		ClientSpringSupport.destroy();
		server.destroy();
	}

	@Test
	public void syncRequestsGetTheListenersReply() throws Exception {
		// The server's listener answers "hello:" plus the request body. This holds with or without
		// a leading name, and also through syncRequestHardTask.
		assertEquals("hello:hi", client.syncRequest("sayHello", "hi"));
		assertEquals("hello:a", client.syncRequest("test1", "sayHello", "a", 5));
		assertEquals("hello:b", client.syncRequestHardTask("test2", "sayHello", "b", 5));
		try {
			client.syncRequest(null, "noSuchTopic", "x", 30);
			fail();
		} catch (RPCException e) {
			// A topic no server listener handles ends in RPCException with code 6.
			assertEquals(6, e.getCode());
		}
	}

	@Test
	public void asyncPendingReplyReachesTheClientReceiver() throws Exception {
		SessionPool pool = client.getSessionPool();
		// The pool's handler holds the receiver for replies to asynchronous requests. A listener
		// is put there under "sayHello" to catch them.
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
		// The reply carries both the result and the original body. By the time the listener gets
		// it, no pending request remains under its sequence.
		assertNull(pool.asyncPendingManager.getRequest(reply.getSequence()));
	}

	@Test
	public void watchServletWithoutASpringWebContextUsesTheClientPools() throws Exception {
		SocketWatchServlet watch = new SocketWatchServlet();
		// With no Spring web application context, the servlet reports on the client pools, and a
		// GET is expected to answer "OK".
		watch.init(new org.springframework.mock.web.MockServletConfig());
		org.springframework.mock.web.MockHttpServletResponse response = new org.springframework.mock.web.MockHttpServletResponse();
		watch.doGet(new org.springframework.mock.web.MockHttpServletRequest("GET", "/watch"), response);
		assertEquals("OK", response.getContentAsString().trim());
	}

	@Test
	public void aFactoryWithAnIdOfItsOwnIsPooledOnceUnderIt() throws Exception {
		SessionFactory own = new SessionFactory();
		own.setFactoryId("own");
		own.setRemoteAddress("127.0.0.1");
		own.setRemotePort(8889);
		SessionPool pool = new SessionPool();
		pool.setPoolName("ownPool");
		pool.setSessionHandler(new SessionHandlerAdaptor());
		pool.setFactoryMap(Collections.singletonMap("key", own));
		pool.init();
		try {
			// The factory sits under the map key "key", but the pool lists it once, under its own
			// id "own".
			assertEquals(Collections.singleton("own"), pool.getFactoryIdSet());
		} finally {
			pool.destroy();
		}
	}

	@Test
	public void syncRequestsEndInAnRpcErrorWhenNoReplyComes() throws Exception {
		// a sender on a session of no pool, to a peer that never answers: it times out, and ends
		// when its thread is interrupted
		ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		Session session = new SocketChannelSession();
		session.setPacketEncoder(new SerialEncoder());
		session.setRemoteAddress(new InetSocketAddress("127.0.0.1", silent.getLocalPort()));
		try {
			assertTrue(session.start().complete());
			MessageSenderAdaptor sender = new MessageSenderAdaptor(session);
			try {
				// The first request, given 1, ends in RPCException with code 1.
				sender.syncSendRequest(new RequestMessage("sayHello", "x", 1));
				fail();
			} catch (RPCException e) {
				assertEquals(1, e.getCode());
			}
			// The second request would keep waiting, so the thread is interrupted from outside and
			// the wait must end in RPCException. Thread.interrupted then checks the flag is still
			// set and clears it, so later tests on this thread are not disturbed.
			com._21cn.framework.message.rpc.mina.MinaRpcTest.interruptLater(Thread.currentThread());
			sender.syncSendRequest(new RequestMessage("sayHello", "y", 30));
			fail();
		} catch (RPCException e) {
			assertTrue(Thread.interrupted());
		} finally {
			session.close();
			silent.close();
		}
	}

	@Test
	public void healthCheckAndStatistics() throws Exception {
		// After one request the statistics list sessionCount and the server status names its
		// loopback address. The pool status, with detail, names the factory test1.
		assertTrue(client.checkStatus());
		assertTrue(client.syncRequest("sayHello", "count me") != null);
		assertTrue(rpcserver.getStatisticsInfo().contains("sessionCount"));
		assertTrue(rpcserver.getStatusInfo().contains("127.0.0.1"));
		assertTrue(client.getSessionPool().getStatisticsInfo().contains("sessionCount"));
		assertTrue(client.getSessionPool().getStatusInfo(true).contains("test1"));
	}
}
