package com._21cn.framework.cache.redis;

import java.nio.charset.Charset;

/**
 * Values stored as plain UTF-8 text (String.valueOf of the object), so that Redis SORT and INCR
 * read them; keys as UTF-8 with no prefix.
 */
public class StringTranscoder implements Transcoder<Object> {

	private static final Charset UTF8 = Charset.forName("UTF-8");

	private static final StringTranscoder defaultInstance = new StringTranscoder();

	public static StringTranscoder getDefaultinstance() {
		return defaultInstance;
	}

	public boolean asyncDecode(byte[] d) {
		return false;
	}

	public byte[] encode(Object o) {
		return String.valueOf(o).getBytes(UTF8);
	}

	public Object decode(byte[] d) {
		return d == null ? null : new String(d, UTF8);
	}

	public int getMaxSize() {
		return 512 * 1024 * 1024;
	}

	public byte[][] getKeyBytes(String... keys) {
		byte[][] result = new byte[keys.length][];
		for (int i = 0; i < keys.length; i++)
			result[i] = getKeyBytes(keys[i]);
		return result;
	}

	public byte[] getKeyBytes(String key) {
		return key.getBytes(UTF8);
	}

	public String getKeyString(byte[] b) {
		return new String(b, UTF8);
	}
}
