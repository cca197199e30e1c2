/*
 * Stand-in for the cindy networking library (net.sf.cindy), which no registry serves: only the
 * members the project calls, written from its callers, over plain java.net sockets.
 */
package net.sf.cindy;

public interface SessionHandler {
	void sessionStarted(Session session) throws Exception;

	void sessionClosed(Session session) throws Exception;

	void sessionTimeout(Session session) throws Exception;

	void objectReceived(Session session, Object obj) throws Exception;

	void objectSent(Session session, Object obj) throws Exception;

	void exceptionCaught(Session session, Throwable cause);
}
