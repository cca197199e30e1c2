/*
 * Stand-in for the cindy networking library (net.sf.cindy), which no registry serves: only the
 * members the project calls, written from its callers, over plain java.net sockets.
 */
package net.sf.cindy;

/** Passes every event on unchanged. */
public class SessionFilterAdapter implements SessionFilter {
	public void sessionStarted(SessionFilterChain chain) throws Exception {
		chain.sessionStarted();
	}

	public void sessionClosed(SessionFilterChain chain) throws Exception {
		chain.sessionClosed();
	}

	public void objectReceived(SessionFilterChain chain, Object obj) throws Exception {
		chain.objectReceived(obj);
	}

	public void objectSent(SessionFilterChain chain, Object obj) throws Exception {
		chain.objectSent(obj);
	}

	public void packetReceived(SessionFilterChain chain, Packet packet) throws Exception {
		chain.packetReceived(packet);
	}

	public void packetSent(SessionFilterChain chain, Packet packet) throws Exception {
		chain.packetSent(packet);
	}
}
