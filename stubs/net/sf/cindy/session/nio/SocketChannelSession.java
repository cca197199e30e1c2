/*
 * Stand-in for the cindy networking library (net.sf.cindy), which no registry serves: only the
 * members the project calls, written from its callers, over plain java.net sockets.
 */
package net.sf.cindy.session.nio;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import net.sf.cindy.Future;
import net.sf.cindy.Packet;
import net.sf.cindy.PacketDecoder;
import net.sf.cindy.PacketEncoder;
import net.sf.cindy.Session;
import net.sf.cindy.SessionFilter;
import net.sf.cindy.SessionFilterChain;
import net.sf.cindy.SessionHandler;
import net.sf.cindy.decoder.SerialDecoder;
import net.sf.cindy.encoder.SerialEncoder;
import net.sf.cindy.packet.DefaultPacket;

/**
 * A TCP session. Received bytes are read, decoded and handed through the filters to the handler
 * on a thread of the session's own, in order; sends write at once under a lock.
 */
public class SocketChannelSession implements Session {
	private final Map<Object, Object> attributes = new ConcurrentHashMap<Object, Object>();
	private final List<SessionFilter> filters = new CopyOnWriteArrayList<SessionFilter>();
	private final AtomicBoolean closed = new AtomicBoolean();
	private PacketEncoder encoder = new SerialEncoder();
	private PacketDecoder decoder = new SerialDecoder();
	private SessionHandler handler;
	private SocketAddress remoteAddress;
	private Socket socket;
	private OutputStream out;
	private volatile boolean started;
	private byte[] unread = new byte[0];

	public SocketChannelSession() {
	}

	SocketChannelSession(Socket socket) {
		this.socket = socket;
		this.remoteAddress = socket.getRemoteSocketAddress();
	}

	public Future start() {
		try {
			if (socket == null) {
				socket = new Socket();
				socket.connect(remoteAddress);
			}
			out = socket.getOutputStream();
		} catch (Exception e) {
			caught(e);
			return done(false);
		}
		started = true;
		Thread reader = new Thread("cindy-session-" + remoteAddress) {
			public void run() {
				read();
			}
		};
		reader.setDaemon(true);
		reader.start();
		return done(true);
	}

	private void read() {
		try {
			new Chain(0).sessionStarted();
			InputStream in = socket.getInputStream();
			byte[] chunk = new byte[8192];
			int n;
			while ((n = in.read(chunk)) > 0) {
				new Chain(0).packetReceived(new DefaultPacket(Arrays.copyOf(chunk, n)));
			}
		} catch (Exception e) {
			if (!closed.get()) {
				caught(e);
			}
		} finally {
			close();
		}
	}

	/** the end of the chain for received bytes: decode what is complete, keep the rest */
	private void decode(Packet packet) {
		ByteBuffer fresh = packet.getContent().asByteBuffer();
		byte[] all = Arrays.copyOf(unread, unread.length + fresh.remaining());
		fresh.get(all, unread.length, fresh.remaining());
		DefaultPacket pending = new DefaultPacket(all);
		ByteBuffer buffer = pending.getContent().asByteBuffer();
		try {
			Object obj;
			while (buffer.hasRemaining() && (obj = decoder.decode(this, pending)) != null) {
				try {
					new Chain(0).objectReceived(obj);
				} catch (Exception e) {
					caught(e);
				}
			}
		} catch (Exception e) {
			caught(e);
			buffer.position(buffer.limit());
		}
		unread = Arrays.copyOfRange(all, buffer.position(), all.length);
	}

	public Future send(Object obj) {
		try {
			Packet packet = encoder.encode(this, obj);
			if (packet == null) {
				throw new IllegalArgumentException("can not encode: " + obj);
			}
			ByteBuffer bytes = packet.getContent().asByteBuffer().duplicate();
			synchronized (out) {
				out.write(bytes.array(), bytes.arrayOffset() + bytes.position(), bytes.remaining());
				out.flush();
			}
			new Chain(0).packetSent(packet);
			new Chain(0).objectSent(obj);
			return done(true);
		} catch (Exception e) {
			caught(e);
			return done(false);
		}
	}

	public Future close() {
		if (closed.compareAndSet(false, true)) {
			started = false;
			try {
				if (socket != null) {
					socket.close();
				}
				new Chain(0).sessionClosed();
			} catch (Exception e) {
				caught(e);
			}
		}
		return done(true);
	}

	private void caught(Throwable cause) {
		if (handler != null) {
			handler.exceptionCaught(this, cause);
		}
	}

	private static Future done(final boolean result) {
		return new Future() {
			public boolean complete() {
				return result;
			}
		};
	}

	/** the filters from index on, then the handler */
	private class Chain implements SessionFilterChain {
		private final int index;

		Chain(int index) {
			this.index = index;
		}

		private SessionFilter filter() {
			return index < filters.size() ? filters.get(index) : null;
		}

		public Session getSession() {
			return SocketChannelSession.this;
		}

		public void sessionStarted() throws Exception {
			if (filter() != null) {
				filter().sessionStarted(new Chain(index + 1));
			} else if (handler != null) {
				handler.sessionStarted(getSession());
			}
		}

		public void sessionClosed() throws Exception {
			if (filter() != null) {
				filter().sessionClosed(new Chain(index + 1));
			} else if (handler != null) {
				handler.sessionClosed(getSession());
			}
		}

		public void objectReceived(Object obj) throws Exception {
			if (filter() != null) {
				filter().objectReceived(new Chain(index + 1), obj);
			} else if (handler != null) {
				handler.objectReceived(getSession(), obj);
			}
		}

		public void objectSent(Object obj) throws Exception {
			if (filter() != null) {
				filter().objectSent(new Chain(index + 1), obj);
			} else if (handler != null) {
				handler.objectSent(getSession(), obj);
			}
		}

		public void packetReceived(Packet packet) throws Exception {
			if (filter() != null) {
				filter().packetReceived(new Chain(index + 1), packet);
			} else {
				decode(packet);
			}
		}

		public void packetSent(Packet packet) throws Exception {
			if (filter() != null) {
				filter().packetSent(new Chain(index + 1), packet);
			}
		}
	}

	public Object getAttribute(Object key) {
		return attributes.get(key);
	}

	public void setAttribute(Object key, Object value) {
		attributes.put(key, value);
	}

	public void removeAttribute(Object key) {
		attributes.remove(key);
	}

	public boolean containsAttribute(Object key) {
		return attributes.containsKey(key);
	}

	public PacketEncoder getPacketEncoder() {
		return encoder;
	}

	public void setPacketEncoder(PacketEncoder encoder) {
		this.encoder = encoder;
	}

	public void setPacketDecoder(PacketDecoder decoder) {
		this.decoder = decoder;
	}

	public void setSessionHandler(SessionHandler handler) {
		this.handler = handler;
	}

	public void addSessionFilter(SessionFilter filter) {
		filters.add(filter);
	}

	public void setRemoteAddress(SocketAddress address) {
		this.remoteAddress = address;
	}

	public SocketAddress getRemoteAddress() {
		return remoteAddress;
	}

	public SocketAddress getLocalAddress() {
		return socket == null ? null : socket.getLocalSocketAddress();
	}

	public boolean isStarted() {
		return started;
	}
}
