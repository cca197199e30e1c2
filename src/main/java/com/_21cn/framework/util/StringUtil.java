package com._21cn.framework.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

import org.apache.log4j.Logger;

/**
 * 字符串工具类
 */
public class StringUtil {
	private static Logger log = Logger.getLogger(StringUtil.class);

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	private static final Random random = new Random();

	/**
	 * null or empty; blanks are not trimmed, so " " is not empty.
	 */
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * Pads s on the left with pad up to len characters: ("42", '0', 10) gives "0000000042".
	 */
	public static String leftPadString(String s, char pad, int len) {
		StringBuilder sb = new StringBuilder(len);
		for (int i = s.length(); i < len; i++)
			sb.append(pad);
		return sb.append(s).toString();
	}

	/**
	 * 16 bytes as a Microsoft GUID: the first three groups little-endian, the last 8 bytes in
	 * order, e.g. 75B22630-668E-11CF-A6D9-00AA0062CE6C.
	 */
	public static String bytes2Guid(byte[] b) {
		byte[] ordered = { b[3], b[2], b[1], b[0], b[5], b[4], b[7], b[6] };
		String first = toHex(ordered);
		String last = toHex(new byte[] { b[8], b[9], b[10], b[11], b[12], b[13], b[14], b[15] });
		return first.substring(0, 8) + "-" + first.substring(8, 12) + "-" + first.substring(12)
				+ "-" + last.substring(0, 4) + "-" + last.substring(4);
	}

	/**
	 * GBK bytes read as ISO-8859-1, for HTTP headers and file names.
	 */
	public static String gbk2iso(String s) {
		return convert(s, "GBK", "ISO-8859-1");
	}

	public static String iso2gbk(String s) {
		return convert(s, "ISO-8859-1", "GBK");
	}

	private static String convert(String s, String from, String to) {
		if (s == null)
			return null;
		try {
			return new String(s.getBytes(from), to);
		} catch (UnsupportedEncodingException e) {
			log.error("convert " + from + " to " + to + " error:" + e);
			return s;
		}
	}

	public static byte[] hex2Bytes(String hex) {
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	public static String toHex(byte[] b) {
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (byte v : b)
			sb.append(HEX[(v >> 4) & 0xF]).append(HEX[v & 0xF]);
		return sb.toString();
	}

	/**
	 * 32 hex characters of the MD5 of the UTF-8 text.
	 */
	public static String md5(String s) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			return toHex(md.digest(s.getBytes("UTF-8")));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * MD5 of the text with a key appended, 32 hex characters.
	 */
	public static String md5(String s, String key) {
		return md5(s + key);
	}

	/**
	 * A random number in [0, bound), zero-padded to digits characters.
	 */
	public static String getRandomNumberString(int bound, int digits) {
		return leftPadString(String.valueOf(random.nextInt(bound)), '0', digits);
	}

	/**
	 * Dotted IPv4 text as an unsigned 32-bit value.
	 */
	public static long valueOfIpv4(String ip) {
		long value = 0;
		for (String part : ip.trim().split("\\."))
			value = (value << 8) | Integer.parseInt(part);
		return value & 0xFFFFFFFFL;
	}

	public static String ipv4(long value) {
		return ((value >> 24) & 0xFF) + "." + ((value >> 16) & 0xFF) + "." + ((value >> 8) & 0xFF)
				+ "." + (value & 0xFF);
	}

	/**
	 * The text after the first begin up to the next end; null when either is missing.
	 */
	public static String subString(String s, String begin, String end) {
		int i = s.indexOf(begin);
		if (i < 0)
			return null;
		i += begin.length();
		int j = s.indexOf(end, i);
		return j < 0 ? null : s.substring(i, j);
	}

	/**
	 * True when every character is a CJK ideograph.
	 */
	public static boolean isOnlyChinese(String s) {
		return s.matches("[\\u4E00-\\u9FA5]+");
	}
}
