/*
 * Stand-in for the cindy networking library (net.sf.cindy), which no registry serves: only the
 * members the project calls, written from its callers, over plain java.net sockets.
 */
package net.sf.cindy;

/** What accepts sessions; handed to the SessionAcceptorHandler. */
public interface SessionAcceptor {
}
