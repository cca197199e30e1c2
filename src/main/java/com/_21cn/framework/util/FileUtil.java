package com._21cn.framework.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件工具类
 */
public class FileUtil {

	/**
	 * The extension in lower case without the dot, "" when there is none; never null.
	 */
	public static String getFileType(String fileName) {
		int dot = fileName.lastIndexOf('.');
		if (dot < 0 || dot < fileName.lastIndexOf('/') || dot < fileName.lastIndexOf('\\'))
			return "";
		return fileName.substring(dot + 1).toLowerCase();
	}

	/**
	 * Copies in to out until the end of in; neither stream is closed.
	 */
	public static void pipeTransform(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0)
			out.write(buf, 0, n);
		out.flush();
	}

	public static void putFileToStream(File file, OutputStream out) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			pipeTransform(in, out);
		} finally {
			in.close();
		}
	}

	/**
	 * A name safe in a Unix folder: every character but letters, digits, Chinese, '.', '-' and '_'
	 * becomes '_', and leading dots are dropped, so ".." gives "".
	 */
	public static String unixRegFileName(String fileName) {
		if (fileName == null)
			return null;
		return fileName.replaceAll("[^\\w.\\-\\u4E00-\\u9FA5]", "_").replaceFirst("^\\.+", "");
	}
}
