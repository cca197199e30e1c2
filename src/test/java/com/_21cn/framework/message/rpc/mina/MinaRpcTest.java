/*
 * Starts the RPC server from its Spring file once for the whole class, then drives it through the
 * pooled client that ClientSpringSupport builds. The tests cover synchronous and asynchronous
 * requests and the resend of a failed pending request. Several tests reach into the server's or
 * the client's message receiver and add listeners, so they share that state. Other tests build
 * their own server, pool, bare session or properties-file client and tear it down in a finally
 * block. Because the server and client are static, every test runs against the same running pair,
 * and stop() disposes the client before the server.
 */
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

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.apache.mina.core.filterchain.IoFilter;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.filter.logging.LoggingFilter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.serialization.ObjectSerializationCodecFactory;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

/**
 * The server and the client pool as their Spring files build them, on 127.0.0.1:8888.
 */
public class MinaRpcTest {
	/**
	 * Shared by all tests; set once in startServer and destroyed in stop.
	 */
	private static SpringContainer server;
	private static ClientSupport client;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new SpringContainer("spring.rpc.mina.server.xml");
		DefaultRPCServer rpcserver = (DefaultRPCServer) server.getBean("rpcserver");
		// Waits up to 50 × 100 ms = 5 seconds for getStatus to reach 0, the value the assertion
		// below requires before any client connects.
		for (int i = 0; i < 50 && rpcserver.getStatus() != 0; i++) {
			Thread.sleep(100);
		}
		assertEquals(0, rpcserver.getStatus());
		// The client pool is fetched only after the server reports status 0, so its sessions have
		// a listener to connect to.
		client = ClientSpringSupport.getInstance("sessionPool");
	}

	@AfterClass
	public static void stop() {
		// The client is torn down first so its sessions close before the server they point at goes
		// away.
		ClientSpringSupport.destroy();
		server.destroy();
	}

	@Test
	public void syncRequestsByTopicAndHostGetTheListenersReply() throws Exception {
		assertEquals("hello:hi", client.syncRequest("sayHello", "hi"));
		// The host-specific forms pass a host name ("test1", "test2") and a last numeric argument;
		// both hosts must answer with the same listener reply.
		assertEquals("hello:a", client.syncRequest("test1", "sayHello", "a", 5));
		assertEquals("hello:b", client.syncRequestHardTask("test2", "sayHello", "b", 5));
		assertTrue(client.checkStatus());
		// Statistics are keyed by host, so a request sent to test1 must leave that name in the
		// pool's report.
		assertTrue(client.getSessionPool().getAllStatisticsInfo().contains("test1"));
		DefaultRPCServer rpcserver = (DefaultRPCServer) server.getBean("rpcserver");
		assertTrue(rpcserver.getStatisticsInfo().length() > 0);
	}

	@Test
	public void unknownTopicComesBackAsRemoteError() {
		long start = System.currentTimeMillis();
		try {
			// The null host lets the client choose the session; the topic has no listener on the
			// server.
			client.syncRequest(null, "noSuchTopic", "x", 30);
			fail();
		} catch (RPCException e) {
			// The client reports this case with code 6, unlike the code 1 that the no-reply test
			// below expects.
			assertEquals(6, e.getCode());
		}
		// Bounds the failed call at 5 seconds, so the error must end the wait rather than the wait
		// the last argument allows.
		assertTrue(System.currentTimeMillis() - start < 5000);
	}

	@Test
	public void asyncRepliesReachTheClientReceiverAndLeaveThePendingList() throws Exception {
		SessionPool pool = client.getSessionPool();
		// The pool's handler is cast to reach its receiver, so replies to asynchronous requests
		// can be caught in the test.
		AsyncMessageReceiver receiver = (AsyncMessageReceiver) ((SessionHandlerAdaptor) pool.sessionHandler)
				.getMessageReceiver();
		final BlockingQueue<ResponseMessage> replies = new LinkedBlockingQueue<ResponseMessage>();
		// Registered under the pattern key "say*", which must match replies for the topic
		// sayHello. The entry stays in the shared receiver for later tests.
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
		// Once the reply is delivered, its sequence must no longer be found among the pending
		// requests.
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
		// Added to the shared server receiver. It throws on the first delivery so the server
		// answers with an error, and replies "ok" on the second.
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
		// A limit of 1 allows exactly one resend. The first attempt fails and the resend succeeds,
		// which gives the count of 2 checked at the end.
		request.setResendLimit(1);
		com._21cn.framework.message.rpc.MessageSender sender = client.getSender("test1");
		sender.asyncSendRequest(request);
		// Closed right after sending. The reply is still expected, because it comes back through
		// the pool's receiver listener and not through this sender object.
		sender.close();
		ResponseMessage reply = replies.poll(5, TimeUnit.SECONDS);
		assertEquals("ok", reply.getResult());
		assertEquals("r", reply.getRequestBody());
		// Proves the request reached the server twice, the original plus the one resend.
		assertEquals(2, calls.get());
	}

	@Test
	public void watchServletWithoutASpringWebContextUsesTheClientPools() throws Exception {
		SocketWatchServlet watch = new SocketWatchServlet();
		// An empty mock config gives the servlet no Spring web context. The servlet must still
		// answer "OK" using the client pools this class already started.
		watch.init(new org.springframework.mock.web.MockServletConfig());
		org.springframework.mock.web.MockHttpServletResponse response = new org.springframework.mock.web.MockHttpServletResponse();
		watch.doGet(new org.springframework.mock.web.MockHttpServletRequest("GET", "/watch"), response);
		assertEquals("OK", response.getContentAsString().trim());
	}

	@Test
	public void aFactoryWithAnIdOfItsOwnIsPooledOnceUnderIt() throws Exception {
		SessionFactory own = new SessionFactory();
		// The factory's own id, "own", differs from its map key, "key". The set must hold only
		// "own", so the pool registers the factory under its id and not under the key.
		own.setFactoryId("own");
		own.setRemoteAddress("127.0.0.1");
		own.setRemotePort(8888);
		SessionPool pool = new SessionPool();
		pool.setPoolName("ownPool");
		pool.setSessionHandler(new SessionHandlerAdaptor());
		pool.setFactoryMap(Collections.singletonMap("key", own));
		pool.init();
		try {
			assertEquals(Collections.singleton("own"), pool.getFactoryIdSet());
		} finally {
			pool.destroy();
		}
	}

	@Test
	public void aServerConfiguredBeforeItStarts() throws Exception {
		// Binding to port 0 on loopback gets a free port from the system. The socket is closed so
		// the new server can bind that port.
		ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		int port = free.getLocalPort();
		free.close();
		DefaultRPCServer configured = new DefaultRPCServer();
		configured.setListenAddress("127.0.0.1");
		configured.setListenPort(port);
		configured.setProtocolCodecFactory(new ObjectSerializationCodecFactory());
		// Codec, filters and handler are all set before start(), since the test checks that a
		// server set up by hand comes up and listens.
		configured.setFilterMap(Collections.<String, IoFilter> singletonMap("log", new LoggingFilter()));
		configured.setAcceptorHandler(new SessionHandlerAdaptor());
		configured.start();
		for (int i = 0; i < 50 && configured.getStatus() != 0; i++) {
			Thread.sleep(100);
		}
		try {
			assertEquals(0, configured.getStatus());
			// A plain TCP connect succeeding shows the acceptor is bound to the chosen port.
			new java.net.Socket("127.0.0.1", port).close();
		} finally {
			configured.destroy();
		}
	}

	/** interrupts the thread 200 ms from now */
	public static void interruptLater(final Thread thread) {
		// A throwaway thread. An interrupt of its own sleep is ignored, so the target thread is
		// still interrupted after about 200 ms.
		new Thread() {
			public void run() {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
				thread.interrupt();
			}
		}.start();
	}

	@Test
	public void syncRequestsEndInAnRpcErrorWhenNoReplyComes() throws Exception {
		// a sender on a session of no pool, to a peer that never answers: it times out, and ends
		// when its thread is interrupted
		ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		// A bare connector with the serialization codec and a handler that does nothing, so no
		// pool or receiver is involved. The silent socket accepts the TCP connection but never
		// reads or answers.
		NioSocketConnector connector = new NioSocketConnector();
		connector.getFilterChain().addLast("codec", new ProtocolCodecFilter(new ObjectSerializationCodecFactory()));
		connector.setHandler(new IoHandlerAdapter());
		try {
			IoSession session = connector.connect(new InetSocketAddress("127.0.0.1", silent.getLocalPort()))
					.awaitUninterruptibly().getSession();
			MessageSenderAdaptor sender = new MessageSenderAdaptor(session);
			try {
				sender.syncSendRequest(new RequestMessage("sayHello", "x", 1));
				fail();
			} catch (RPCException e) {
				// With no reply, the short wait given as 1 ends in code 1.
				assertEquals(1, e.getCode());
			}
			// The second request is given a long wait, so only the interrupt arriving after 200 ms
			// can end it early.
			interruptLater(Thread.currentThread());
			sender.syncSendRequest(new RequestMessage("sayHello", "y", 30));
			fail();
		} catch (RPCException e) {
			// Thread.interrupted() both checks and clears the flag. The flag must still be set
			// after the exception, and clearing it keeps it from leaking into later tests on this
			// JUnit thread.
			assertTrue(Thread.interrupted());
		} finally {
			connector.dispose();
			silent.close();
		}
	}

	@Test
	public void clientFromThePropertiesFile() throws Exception {
		// Built from the properties file rather than Spring. The file must list two hosts, one of
		// them "test2".
		ClientSupport fromProperties = ClientSupport.getIntance();
		try {
			assertEquals(2, fromProperties.getHostSet().size());
			assertEquals("hello:x", fromProperties.syncRequest("test2", "sayHello", "x", 5));
		} finally {
			// Destroys this client's own pool so its sessions don't outlive the test.
			fromProperties.getSessionPool().destroy();
		}
	}
}
