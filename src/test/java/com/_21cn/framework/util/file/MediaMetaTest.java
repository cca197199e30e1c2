/*
 * Builds minimal FLV and ASF files byte by byte and checks the metadata the parsers read from
 * them, then round-trips JPEG saving and EXIF reading. key writes an AMF0 property name with its
 * type marker. guid writes a GUID in the mixed-endian order ASF stores, and utf16 writes text
 * through the little-endian buffer.
 */
package com._21cn.framework.util.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.HashMap;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com._21cn.framework.util.StringUtil;

public class MediaMetaTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes a 16-bit name length, the name's bytes and a one-byte AMF0 type. An empty name
	 * followed by 0x09 forms the object-end marker 00 00 09.
	 */
	private static void key(DataOutputStream out, String name, int type) throws IOException {
		out.writeShort(name.length());
		out.writeBytes(name);
		out.writeByte(type);
	}

	@Test
	public void flvMetaReadsEntriesAfterStrictArray() throws Exception {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(data);
		out.writeBytes("FLV");
		// Version 1 and flags 5 (audio and video), then a header size of 9 and a zero first
		// previous-tag size.
		out.write(new byte[] { 1, 5 });
		out.writeInt(9);
		out.writeInt(0);
		// An 11-byte tag header of type 18, script data; the body follows it.
		out.write(new byte[] { 18, 0, 0, 100, 0, 0, 0, 0, 0, 0, 0 });
		out.writeByte(2);
		out.writeShort(10);
		out.writeBytes("onMetaData");
		out.writeByte(8);
		// The ECMA array declares 8 entries: duration, times, keyframes, extra, note, width,
		// creator and stereo.
		out.writeInt(8);
		key(out, "duration", 0);
		out.writeDouble(12.5);
		key(out, "times", 0x0a);
		out.writeInt(2);
		out.writeByte(0);
		out.writeDouble(0.0);
		out.writeByte(0);
		out.writeDouble(6.0);
		// an object holding a strict array, an ECMA array and a long string are stepped over
		key(out, "keyframes", 0x03);
		key(out, "filepositions", 0x0a);
		out.writeInt(1);
		out.writeByte(0);
		out.writeDouble(13.0);
		key(out, "", 0x09);
		key(out, "extra", 0x08);
		out.writeInt(1);
		key(out, "k", 2);
		out.writeShort(1);
		out.writeBytes("v");
		key(out, "", 0x09);
		key(out, "note", 0x0c);
		out.writeInt(3);
		out.writeBytes("abc");
		key(out, "width", 0);
		out.writeDouble(640);
		key(out, "creator", 2);
		out.writeShort(2);
		out.writeBytes("me");
		key(out, "stereo", 1);
		out.writeByte(1);
		File f = tmp.newFile("a.flv");
		Files.write(f.toPath(), data.toByteArray());

		FlvMetaUtil.FlvMeta meta = FlvMetaUtil.parseFlvMeta(f);
		assertEquals(12.5, meta.getDuration(), 0);
		assertEquals(640, meta.getWidth());
		assertEquals("me", meta.getCreator());
		assertTrue(meta.isStereo());
		// A file that does not exist gives null instead of throwing.
		assertNull(FlvMetaUtil.parseFlvMeta(new File(tmp.getRoot(), "none.flv")));
	}

	private static void guid(ByteBuffer b, String guid) {
		byte[] g = StringUtil.hex2Bytes(guid.replace("-", ""));
		// The first three GUID groups are stored little-endian and the last eight bytes as
		// written. So 01234567-89AB-CDEF becomes 67 45 23 01 AB 89 EF CD.
		b.put(new byte[] { g[3], g[2], g[1], g[0], g[5], g[4], g[7], g[6] });
		b.put(g, 8, 8);
	}

	private static void utf16(ByteBuffer b, String s) {
		for (char c : s.toCharArray())
			b.putChar(c);
	}

	@Test
	public void asfHeaderGivesCreationDateDurationAndTitle() throws Exception {
		ByteBuffer b = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN);
		guid(b, "75B22630-668E-11CF-A6D9-00AA0062CE6C");
		b.putLong(0).putInt(2).putShort((short) 0);
		guid(b, "8CABDCA1-A947-11CF-8EE4-00C00C205365");
		// 104 bytes: GUID 16, size 8, file id 16, five 8-byte fields, then 24 zero bytes.
		b.putLong(104);
		guid(b, "01234567-89AB-CDEF-0123-456789ABCDEF");
		long created = 1262304000000L; // 2010-01-01 00:00 UTC
		// Adding the 1601-to-1970 offset in milliseconds and multiplying by 10000 gives
		// 100-nanosecond ticks. The parser is expected to turn this back into created.
		b.putLong(4096).putLong((created + 11644473600000L) * 10000).putLong(1);
		// Play and send durations in 100-nanosecond ticks; getPlayDuration is expected to give
		// back 30000 ms.
		b.putLong(30000L * 10000).putLong(29000L * 10000);
		b.put(new byte[24]);
		guid(b, "75B22633-668E-11CF-A6D9-00AA0062CE6C");
		b.putLong(0);
		// Length fields count bytes: "标题x" is 3 UTF-16 chars, so 6, and "a" is 2. The other three
		// strings are empty.
		b.putShort((short) 6).putShort((short) 2).putShort((short) 0).putShort((short) 0).putShort((short) 0);
		utf16(b, "标题x");
		utf16(b, "a");
		File f = tmp.newFile("a.wma");
		Files.write(f.toPath(), java.util.Arrays.copyOf(b.array(), b.position()));

		AsfWmaWmvMetaUtil.AsfWmaWmvMeta meta = AsfWmaWmvMetaUtil.parseFlvMeta(f);
		assertEquals("01234567-89AB-CDEF-0123-456789ABCDEF", meta.getFileId());
		assertEquals(created, meta.getCreationDate());
		assertEquals(30000, meta.getPlayDuration());
		assertEquals("标题x", meta.getTitle());
		assertEquals("a", meta.getAuthor());
	}

	@Test
	public void jpegSavedWithQualityGivesBaseExif() throws Exception {
		BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		File f = tmp.newFile("a.JPG");
		JpegUtil.saveJpegFile(img, f, 0.8f);
		assertEquals(64, ImageIO.read(f).getWidth());
		HashMap<String, Object> exif = JpegUtil.getBaseExif(f.getPath());
		assertEquals(64, exif.get("宽象素"));
		assertEquals(48, exif.get("高象素"));
		assertEquals(null, JpegUtil.getJpegMeta("a.png"));

		File fresh = tmp.newFile("b.jpg");
		JpegUtil.saveJpegFile(img, fresh, 0.2f);
		BufferedImage noisy = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		// The largest product, 0xffffff*63 = 1056964545, still fits in an int.
		for (int x = 0; x < 64; x++)
			noisy.setRGB(x, x % 48, 0xffffff * x / 63);
		JpegUtil.saveJpegFile(noisy, f, 1f);
		JpegUtil.saveJpegFile(img, f, 0.2f);
		// The equal lengths show that saving over the earlier quality-1 file leaves no tail of it
		// behind.
		assertEquals(fresh.length(), f.length());
	}
}
