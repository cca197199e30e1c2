/*
 * Stand-in for the cindy networking library (net.sf.cindy), which no registry serves: only the
 * members the project calls, written from its callers, over plain java.net sockets.
 */
package net.sf.cindy;

import java.nio.ByteBuffer;

public interface Buffer {
	int remaining();

	/** The bytes from the current position; reading them moves the position. */
	ByteBuffer asByteBuffer();
}
