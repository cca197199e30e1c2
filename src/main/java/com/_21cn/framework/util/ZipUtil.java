/*
 * Packs a file or a folder tree into a zip archive, and unpacks an archive into a folder, using
 * the Ant zip classes. Packing recurses through folders and builds each entry name by joining the
 * base with each child's name, writing file bytes one at a time. Unpacking walks every entry. For
 * each one it first checks through ensureInside that the resolved path stays within the output
 * folder, then creates the folders or copies the entry data out in 1024-byte chunks.
 */
package com._21cn.framework.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import org.apache.log4j.Logger;
import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.apache.tools.zip.ZipOutputStream;

public class ZipUtil {
	private static Logger log = Logger.getLogger(ZipUtil.class);

	/**
	 * An empty base names entries relative to inputFile. Zipping a folder docs that holds a.txt
	 * and sub/b.txt gives the entries a.txt, sub/ and sub/b.txt.
	 */
	public static void zip(String zipFileName, File inputFile) throws IOException {
		zip(zipFileName, inputFile, "");
	}

	public static void zip(String zipFileName, File inputFile, String base) throws IOException {
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFileName));
		zip(out, inputFile, base);
		// The stream is closed only after the whole tree is written; closing a ZipOutputStream
		// also finishes the archive.
		out.close();
	}

	private static void zip(ZipOutputStream out, File f, String base) throws IOException {
		if (f.isDirectory()) {
			File[] fl = f.listFiles();
			// An empty base puts the folder's contents at the root of the zip, with no "/" entry.
			if (base.length() > 0)
				out.putNextEntry(new ZipEntry(base + "/"));
			// From here on base is either empty or ends in "/", so a child name can be appended
			// directly.
			base = base.length() == 0 ? "" : base + "/";
			for (int i = 0; i < fl.length; i++) {
				zip(out, fl[i], base + fl[i].getName());
			}
		} else {
			// A lone file zipped with an empty base takes its own name; otherwise base already
			// holds the full path built by the folder branch.
			out.putNextEntry(new ZipEntry(base.length() == 0 ? f.getName() : base));
			FileInputStream in = new FileInputStream(f);
			int b;
			while ((b = in.read()) != -1) {
				out.write(b);
			}
			in.close();
		}
	}

	public static void unZipByAnt(String zipFileName, String outPath) throws IOException {
		unZipByAnt(new File(zipFileName), outPath);
	}

	public static void unZipByAnt(File zipFile, String outPath) throws IOException {
		ZipFile zip = new ZipFile(zipFile);
		Enumeration e = zip.getEntries();
		ZipEntry zipEntry = null;
		File base = new File(outPath);
		if (!base.exists()) {
			base.mkdirs();
		}

		while (e.hasMoreElements()) {
			zipEntry = (ZipEntry) e.nextElement();
			log.debug("unziping " + zipEntry.getName());
			String file = zipEntry.getName();

			// Backslashes become '/' so that names stored with Windows separators still split into
			// folders below.
			file = file.replace('\\', '/');
			// The check runs before any folder or file is made, so an entry such as ../x throws
			// IOException and stops the whole extraction.
			ensureInside(outPath, new File(outPath + File.separator + file));
			if (zipEntry.isDirectory()) {
				// mkdirs in case of a folder within folder
				File f = new File(outPath + File.separator + file);
				boolean ret = f.mkdirs();
				log.debug("create folder: " + outPath + File.separator + file + ", ret:" + ret);
			} else {
				String folderName = "";
				// The parent folder is the part before the last '/', e.g. a/b/c.txt needs a/b;
				// names without '/' go straight into outPath.
				if (file.indexOf("/") != -1) {
					folderName = file.substring(0, file.lastIndexOf("/"));
					File f = new File(outPath + File.separator + folderName);
					if (!f.exists()) {
						boolean ret = f.mkdirs();
						log.debug("create folder 2: " + outPath + File.separator + folderName + ", ret:" + ret);
					}
				}

				File f = new File(outPath + File.separator + file);
				// createNewFile returns false when the file already exists; the FileOutputStream
				// below then overwrites its contents.
				boolean ret = f.createNewFile();
				log.debug("create file: " + outPath + File.separator + file + ", ret:" + ret);

				InputStream in = zip.getInputStream(zipEntry);
				FileOutputStream out = new FileOutputStream(f);
				byte[] buf = new byte[1024];
				int c;
				while ((c = in.read(buf)) != -1) {
					out.write(buf, 0, c);
				}
				out.close();
				in.close();
			}
		}

		zip.close();
	}

	private static void ensureInside(String outPath, File target) throws IOException {
		// Canonical paths resolve ".", ".." and links before comparing. The prefix carries a
		// trailing separator so that /out2/x is not taken as inside /out. With outPath /out, an
		// entry ../x resolves to /x and throws.
		String basePath = new File(outPath + File.separator).getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		String targetPath = target.getCanonicalPath();
		if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
			throw new IOException("zip entry is outside of the target dir: " + target);
		}
	}

	public static void main(String[] args) throws Exception {

	}

}
