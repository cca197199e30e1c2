/*
 * Stand-in for the cindy networking library (net.sf.cindy), which no registry serves: only the
 * members the project calls, written from its callers, over plain java.net sockets.
 */
package net.sf.cindy;

/**
 * Sees the events of a session before its handler; passes each on through the chain it is given,
 * which stands at the next filter.
 */
public interface SessionFilter {
	void sessionStarted(SessionFilterChain chain) throws Exception;

	void sessionClosed(SessionFilterChain chain) throws Exception;

	void objectReceived(SessionFilterChain chain, Object obj) throws Exception;

	void objectSent(SessionFilterChain chain, Object obj) throws Exception;

	void packetReceived(SessionFilterChain chain, Packet packet) throws Exception;

	void packetSent(SessionFilterChain chain, Packet packet) throws Exception;
}
