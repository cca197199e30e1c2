/*
 * Stand-in for the cindy networking library (net.sf.cindy), which no registry serves: only the
 * members the project calls, written from its callers, over plain java.net sockets.
 */
package net.sf.cindy;

public interface SessionAcceptorHandler {
	/** Called for each accepted connection before it starts; the handler starts it. */
	void sessionAccepted(SessionAcceptor acceptor, Session session) throws Exception;

	void exceptionCaught(SessionAcceptor acceptor, Throwable cause);
}
