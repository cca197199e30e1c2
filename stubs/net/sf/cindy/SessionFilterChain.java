/*
 * Stand-in for the cindy networking library (net.sf.cindy), which no registry serves: only the
 * members the project calls, written from its callers, over plain java.net sockets.
 */
package net.sf.cindy;

/**
 * The rest of a session's filters and then its handler.
 */
public interface SessionFilterChain {
	Session getSession();

	void sessionStarted() throws Exception;

	void sessionClosed() throws Exception;

	void objectReceived(Object obj) throws Exception;

	void objectSent(Object obj) throws Exception;

	void packetReceived(Packet packet) throws Exception;

	void packetSent(Packet packet) throws Exception;
}
