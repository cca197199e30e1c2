package com._21cn.framework.util.emulehash;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.bouncycastle.crypto.digests.MD4Digest;

import com._21cn.framework.util.StringUtil;

/**
 * eMule/ed2k hash: the MD4 of each 9,728,000-byte chunk; one chunk gives its MD4, several give the
 * MD4 of their chunk hashes one after another. Keeps no state, so one instance may be shared.
 */
public class MD4SimpleImpl implements IMD4 {

	public static final int CHUNK_SIZE = 9728000;

	public String add(String buffer) throws Exception {
		return hash(new ByteArrayInputStream(buffer.getBytes("UTF-8")));
	}

	public String addURL(String fileUrl) throws Exception {
		return hash(new URL(fileUrl).openStream());
	}

	public String addFile(String fileName) throws Exception {
		return addFile(new File(fileName));
	}

	public String addFile(File f) throws Exception {
		return hash(new FileInputStream(f));
	}

	/**
	 * Reads the stream to its end and closes it.
	 */
	private String hash(InputStream in) throws IOException {
		try {
			return hashChunks(in);
		} finally {
			in.close();
		}
	}

	private String hashChunks(InputStream in) throws IOException {
		MD4Digest md4 = new MD4Digest();
		ByteArrayOutputStream chunkHashes = new ByteArrayOutputStream();
		byte[] digest = new byte[16];
		byte[] buf = new byte[8192];
		long inChunk = 0;
		int n;
		while ((n = in.read(buf, 0, (int) Math.min(buf.length, CHUNK_SIZE - inChunk))) > 0) {
			md4.update(buf, 0, n);
			inChunk += n;
			if (inChunk == CHUNK_SIZE) {
				md4.doFinal(digest, 0);
				chunkHashes.write(digest);
				inChunk = 0;
			}
		}
		if (inChunk > 0 || chunkHashes.size() == 0) {
			md4.doFinal(digest, 0);
			chunkHashes.write(digest);
		}
		byte[] hashes = chunkHashes.toByteArray();
		if (hashes.length > 16) {
			md4.update(hashes, 0, hashes.length);
			md4.doFinal(digest, 0);
		}
		return StringUtil.toHex(digest);
	}
}
