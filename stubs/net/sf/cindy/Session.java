/*
 * Stand-in for the cindy networking library (net.sf.cindy), which no registry serves: only the
 * members the project calls, written from its callers, over plain java.net sockets.
 */
package net.sf.cindy;

import java.net.SocketAddress;

/**
 * One connection: attributes, codec, handler and filters, and the events that pass through them.
 */
public interface Session {
	Object getAttribute(Object key);

	void setAttribute(Object key, Object value);

	void removeAttribute(Object key);

	boolean containsAttribute(Object key);

	PacketEncoder getPacketEncoder();

	void setPacketEncoder(PacketEncoder encoder);

	void setPacketDecoder(PacketDecoder decoder);

	void setSessionHandler(SessionHandler handler);

	void addSessionFilter(SessionFilter filter);

	void setRemoteAddress(SocketAddress address);

	SocketAddress getRemoteAddress();

	SocketAddress getLocalAddress();

	boolean isStarted();

	/** Connects (or starts an accepted connection); complete() tells whether it worked. */
	Future start();

	/** Closes once; sessionClosed fires the first time only. */
	Future close();

	/** Encodes and writes the object; safe from any thread. */
	Future send(Object obj);
}
