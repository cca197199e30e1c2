/*
 * Stand-in for the cindy networking library (net.sf.cindy), which no registry serves: only the
 * members the project calls, written from its callers, over plain java.net sockets.
 */
package net.sf.cindy.decoder;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.nio.ByteBuffer;

import net.sf.cindy.Packet;
import net.sf.cindy.PacketDecoder;
import net.sf.cindy.Session;

/** Reads what SerialEncoder writes: a 4-byte length, then the serialised object. */
public class SerialDecoder implements PacketDecoder {
	public Object decode(Session session, Packet packet) throws Exception {
		ByteBuffer buffer = packet.getContent().asByteBuffer();
		if (buffer.remaining() < 4 || buffer.remaining() < 4 + buffer.getInt(buffer.position())) {
			return null;
		}
		byte[] body = new byte[buffer.getInt()];
		buffer.get(body);
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(body));
		try {
			return in.readObject();
		} finally {
			in.close();
		}
	}
}
