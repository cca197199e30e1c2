/*
 * Stand-in for the cindy networking library (net.sf.cindy), which no registry serves: only the
 * members the project calls, written from its callers, over plain java.net sockets.
 */
package net.sf.cindy.packet;

import java.nio.ByteBuffer;

import net.sf.cindy.Buffer;
import net.sf.cindy.Packet;

public class DefaultPacket implements Packet {
	private final ByteBuffer bytes;

	public DefaultPacket(byte[] bytes) {
		this.bytes = ByteBuffer.wrap(bytes);
	}

	public Buffer getContent() {
		return new Buffer() {
			public int remaining() {
				return bytes.remaining();
			}

			public ByteBuffer asByteBuffer() {
				return bytes;
			}
		};
	}
}
