/*
 * Stand-in for the cindy networking library (net.sf.cindy), which no registry serves: only the
 * members the project calls, written from its callers, over plain java.net sockets.
 */
package net.sf.cindy.session.nio;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import net.sf.cindy.SessionAcceptor;
import net.sf.cindy.SessionAcceptorHandler;

/**
 * Listens on a port; binds in start(), then hands each accepted connection to its handler.
 */
public class NonBlockingSessionAcceptor implements SessionAcceptor {
	private SessionAcceptorHandler acceptorHandler;
	private InetSocketAddress listenAddress;
	private int listenPort;
	private volatile ServerSocket serverSocket;
	private final AtomicInteger acceptedCount = new AtomicInteger();

	/**
	 * A failed bind is reported to the handler and leaves the acceptor not started.
	 */
	public synchronized void start() {
		if (acceptorHandler == null) {
			throw new IllegalStateException("acceptor handler not set");
		}
		if (isStarted()) {
			return;
		}
		try {
			ServerSocket server = new ServerSocket();
			server.setReuseAddress(true);
			try {
				server.bind(listenAddress == null ? new InetSocketAddress(listenPort) : new InetSocketAddress(
						listenAddress.getAddress(), listenPort));
			} catch (IOException e) {
				server.close();
				throw e;
			}
			serverSocket = server;
			listenPort = server.getLocalPort();
		} catch (IOException e) {
			acceptorHandler.exceptionCaught(this, e);
			return;
		}
		Thread acceptor = new Thread("cindy-acceptor-" + listenPort) {
			public void run() {
				accept(serverSocket);
			}
		};
		acceptor.setDaemon(true);
		acceptor.start();
	}

	private void accept(ServerSocket server) {
		while (!server.isClosed()) {
			try {
				Socket socket = server.accept();
				acceptedCount.incrementAndGet();
				acceptorHandler.sessionAccepted(this, new SocketChannelSession(socket));
			} catch (Exception e) {
				if (!server.isClosed()) {
					acceptorHandler.exceptionCaught(this, e);
				}
			}
		}
	}

	public boolean isStarted() {
		return serverSocket != null && !serverSocket.isClosed();
	}

	public synchronized void close() {
		try {
			if (serverSocket != null) {
				serverSocket.close();
			}
		} catch (IOException e) {
			acceptorHandler.exceptionCaught(this, e);
		}
	}

	public int getAcceptedCount() {
		return acceptedCount.get();
	}

	public void setListenPort(int listenPort) {
		this.listenPort = listenPort;
	}

	public int getListenPort() {
		return listenPort;
	}

	public void setListenAddress(SocketAddress address) {
		this.listenAddress = (InetSocketAddress) address;
		this.listenPort = listenAddress.getPort();
	}

	public SocketAddress getListenAddress() {
		return isStarted() ? serverSocket.getLocalSocketAddress() : listenAddress;
	}

	public void setAcceptorHandler(SessionAcceptorHandler acceptorHandler) {
		this.acceptorHandler = acceptorHandler;
	}

	public SessionAcceptorHandler getAcceptorHandler() {
		return acceptorHandler;
	}
}
