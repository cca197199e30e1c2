/*
 * Stand-in for the cindy networking library (net.sf.cindy), which no registry serves: only the
 * members the project calls, written from its callers, over plain java.net sockets.
 */
package net.sf.cindy.encoder;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import net.sf.cindy.Packet;
import net.sf.cindy.PacketEncoder;
import net.sf.cindy.Session;
import net.sf.cindy.packet.DefaultPacket;

/** A 4-byte length, then the object in Java serialisation; SerialDecoder reads it back. */
public class SerialEncoder implements PacketEncoder {
	public Packet encode(Session session, Object obj) throws Exception {
		if (!(obj instanceof Serializable)) {
			return null;
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(body);
		oos.writeObject(obj);
		oos.close();
		ByteArrayOutputStream frame = new ByteArrayOutputStream(body.size() + 4);
		DataOutputStream dos = new DataOutputStream(frame);
		dos.writeInt(body.size());
		body.writeTo(dos);
		dos.close();
		return new DefaultPacket(frame.toByteArray());
	}
}
