/*
 * Runs the small programs and tools end to end: a Spring container built from XML and properties,
 * the system monitor, the DES helper, zip packing and unpacking, and the MD4 file hash. Programs
 * with a main method run through captureMain, which collects what they print so the test can pull
 * values out of it. Files go into a JUnit temporary folder that is deleted after each test.
 */
package com._21cn.framework.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.tools.zip.ZipFile;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com._21cn.framework.util.crypt.DES;
import com._21cn.framework.util.emulehash.MD4Factory;

public class ProgramsAndToolsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void springContainerLoadsBeansWithPlaceholders() {
		SpringContainer c = new SpringContainer("util-beans.xml", "util-beans.properties");
		PageTurn turn = (PageTurn) c.getBean("pageTurn");
		assertEquals(3, turn.getPage());
		assertEquals(Arrays.asList("pageTurn"), Arrays.asList(c.getBeanNamesForType(PageTurn.class)));
		// An unknown bean name gives null rather than an exception.
		assertNull(c.getBean("missing"));
		c.destroy();
	}

	@Test
	public void systemMonitorProgramPrintsStatusAsJson() {
		MapValueMap<String, String, Object> status = SystemMonitorUtil.getSystemStatus(0);
		assertTrue(status.containsKey("operatingSystem"));
		assertTrue(status.get("thread", "threadCount") instanceof Integer);
		String out = captureMain(new Runnable() {
			public void run() {
				SystemMonitorUtil.main(new String[0]);
			}
		});
		assertTrue(out, out.contains("\"availableProcessors\""));
		assertTrue(out, out.contains("\"openFileDescriptorCount\""));
	}

	@Test
	public void desProgramPrintsKeysThatEncryptAndDecrypt() {
		String out = captureMain(new Runnable() {
			public void run() {
				DES.main(new String[0]);
			}
		});
		// Each key is the run of word characters that follows its label in the captured output.
		String desKey = out.replaceAll("(?s).*deskey:(\\w+).*", "$1");
		String desedeKey = out.replaceAll("(?s).*desedekey:(\\w+).*", "$1");
		assertEquals(16, desKey.length());
		assertEquals(48, desedeKey.length());

		String cipher = DES.encrypt("中文 text", desKey, DES.ALGORITHM_DES_ECB_PKCS5Padding);
		assertNotEquals("", cipher);
		assertEquals("中文 text", DES.decrypt(cipher, desKey, DES.ALGORITHM_DES_ECB_PKCS5Padding));
		// The CBC form also takes an 8-character IV, matching the 8-byte block size of DES and
		// DESede.
		String cbc = DES.encrypt("abc", desedeKey, "12345678", DES.ALGORITHM_DESEDE_CBC_PKCS5Padding);
		assertEquals("abc", DES.decrypt(cbc, desedeKey, "12345678", DES.ALGORITHM_DESEDE_CBC_PKCS5Padding));
		// a cipher that fails gives null
		assertNull(DES.decrypt(cipher.substring(2), desKey, DES.ALGORITHM_DES_ECB_PKCS5Padding));
		// A key as short as "0102" makes encryption fail, and the failure is reported as null.
		assertNull(DES.encrypt("abc", "0102", DES.ALGORITHM_DES_ECB_PKCS5Padding));
	}

	@Test
	public void zipAndUnzipFileAndFolder() throws Exception {
		File dir = tmp.newFolder("src");
		new File(dir, "sub").mkdir();
		Files.write(new File(dir, "a.txt").toPath(), "A".getBytes());
		Files.write(new File(dir, "sub/b.txt").toPath(), "B".getBytes());

		File single = new File(tmp.getRoot(), "single.zip");
		// Zipping one file stores it under its bare name, with no folder prefix.
		ZipUtil.zip(single.getPath(), new File(dir, "a.txt"));
		ZipFile z = new ZipFile(single);
		assertTrue(z.getEntry("a.txt") != null);
		z.close();

		File folder = new File(tmp.getRoot(), "folder.zip");
		ZipUtil.zip(folder.getPath(), dir);
		File out = new File(tmp.getRoot(), "out");
		// The folder's files unpack relative to the zipped folder itself, so a.txt and sub/b.txt
		// land directly under out.
		ZipUtil.unZipByAnt(folder.getPath(), out.getPath());
		assertEquals("A", new String(Files.readAllBytes(new File(out, "a.txt").toPath())));
		assertEquals("B", new String(Files.readAllBytes(new File(out, "sub/b.txt").toPath())));
	}

	@Test
	public void ed2kHashOfStringAndFile() throws Exception {
		// MD4("") and MD4("abc") from RFC 1320
		assertEquals("31D6CFE0D16AE931B73C59D7E0C089C0", MD4Factory.getInstance().add(""));
		assertEquals("A448017AAF21D8525FC10AE87AA6729D", MD4Factory.getInstance().add("abc"));

		// Two chunks: the MD4 of the two chunk hashes
		File f = tmp.newFile("big.bin");
		// 9728000 bytes is 9500 KiB, the ed2k chunk size. One full chunk of zeros plus three bytes
		// therefore makes two chunks, the second being "abc".
		byte[] chunk = new byte[9728000];
		FileOutputStream out = new FileOutputStream(f);
		out.write(chunk);
		out.write(new byte[] { 'a', 'b', 'c' });
		out.close();
		String zeros = MD4Factory.getInstance().addFile(f.getPath());
		org.bouncycastle.crypto.digests.MD4Digest md4 = new org.bouncycastle.crypto.digests.MD4Digest();
		byte[] h = new byte[16];
		md4.update(chunk, 0, chunk.length);
		md4.doFinal(h, 0);
		byte[] both = new byte[32];
		System.arraycopy(h, 0, both, 0, 16);
		System.arraycopy(StringUtil.hex2Bytes("A448017AAF21D8525FC10AE87AA6729D"), 0, both, 16, 16);
		// doFinal resets the digest, so the same MD4Digest can then hash the 32 joined bytes of
		// the two chunk hashes.
		md4.update(both, 0, 32);
		md4.doFinal(h, 0);
		assertEquals(StringUtil.toHex(h), zeros);
		// Hashing through a file: URL reads the same bytes and must give the same result.
		assertEquals(zeros, MD4Factory.getInstance().addURL(f.toURI().toString()));
	}

	private static String captureMain(Runnable main) {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Autoflush sends each print to the buffer at once. The finally block puts System.out back
		// even when main throws.
		System.setOut(new PrintStream(buf, true));
		try {
			main.run();
		} finally {
			System.setOut(old);
		}
		return buf.toString();
	}
}
