/*
 * Stand-in for the cindy networking library (net.sf.cindy), which no registry serves: only the
 * members the project calls, written from its callers, over plain java.net sockets.
 */
package net.sf.cindy;

public interface PacketEncoder {
	/** null when the object can not be encoded */
	Packet encode(Session session, Object obj) throws Exception;
}
