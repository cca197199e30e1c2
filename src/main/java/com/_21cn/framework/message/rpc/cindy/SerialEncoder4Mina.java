/*
 * Serializes a Serializable object with Java serialization, replacing non-primitive class
 * descriptors with a marker byte 1 and the class name, and frames the result with a four-byte
 * length prefix in a DefaultPacket. Objects that are not Serializable yield null, and so does any
 * failure during encoding, which is also printed to standard error.
 */
package com._21cn.framework.message.rpc.cindy;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;

import net.sf.cindy.Packet;
import net.sf.cindy.PacketEncoder;
import net.sf.cindy.Session;
import net.sf.cindy.packet.DefaultPacket;

/**
 * 不使用序列化缓存机制的encoder
 * 
 * 与Mina传递消息的编码方式对应
 * 
 */
public class SerialEncoder4Mina implements PacketEncoder
{
	public Packet encode(Session session, Object obj) throws Exception
	{
		if (obj instanceof Serializable)
		{
			try
			{
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				ObjectOutputStream oos = new ObjectOutputStream(out)
				{
					// non-primitive classes are written by name only
					protected void writeClassDescriptor(ObjectStreamClass desc) throws IOException
					{
						if (desc.forClass().isPrimitive())
						{
							// Primitive classes take marker 0 and keep the full standard
							// descriptor.
							write(0);
							super.writeClassDescriptor(desc);
						}
						else
						{
							write(1);
							writeUTF(desc.getName());
						}
					}
				};
				
				// Written unshared, so each packet holds a self-contained object graph.
				oos.writeUnshared(obj);
				oos.close();

				byte[] buf = out.toByteArray();

				out = new ByteArrayOutputStream();

				DataOutputStream dos = new DataOutputStream(out);

				// DataOutputStream writes the length big-endian; example: a 120-byte serialized
				// body becomes a 124-byte packet.
				dos.writeInt(buf.length);

				dos.write(buf, 0, buf.length);

				buf = out.toByteArray();
				
				dos.close();

				return new DefaultPacket(buf);
			}
			catch (Exception e)
			{
				// On failure, the remote address, error and object are logged and null is returned
				// instead of throwing.
				System.err.println("encode :" + session.getRemoteAddress() + " , " + e + ",obj:" + obj);

				return null;
			}
		}
		else
		{
			return null;
		}
	}
}
