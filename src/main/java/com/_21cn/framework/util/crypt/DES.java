/*
 * Wraps the JCE Cipher API for DES and DESede: it generates raw keys, builds SecretKey objects
 * from keys of fixed length, and encrypts or decrypts bytes or strings. Every encrypt and decrypt
 * overload funnels into endecrypt with a transformation string such as the constants below. A
 * failed cipher call shows up as a null result rather than an exception. The String overloads take
 * the key as hex and the IV as UTF-8 text, and they exchange ciphertext as hex.
 */
package com._21cn.framework.util.crypt;

import com._21cn.framework.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

public class DES {

	protected static Logger log = Logger.getLogger(DES.class);

	/**
	 * Used to turn plain text and IV strings into bytes, and decrypted bytes back into text.
	 */
	public static final String DEFAULT_CHARSET = "utf-8";

	/**
	 * Transformation strings for Cipher.getInstance; endecrypt also takes the part before the
	 * first '/' as the key's algorithm. A transformation that no installed provider offers makes
	 * endecrypt return null, and loadProvider can add a provider.
	 */
	public static final String ALGORITHM_DES_ECB_PKCS5Padding = "DES/ECB/PKCS5Padding";
	public static final String ALGORITHM_DES_ECB_PKCS7Padding = "DES/ECB/PKCS7Padding";
	public static final String ALGORITHM_DESEDE_ECB_PKCS5Padding = "DESede/ECB/PKCS5Padding";
	public static final String ALGORITHM_DESEDE_ECB_PKCS7Padding = "DESede/ECB/PKCS7Padding";
	public static final String ALGORITHM_DES_CBC_PKCS5Padding = "DES/CBC/PKCS5Padding";
	public static final String ALGORITHM_DES_CBC_PKCS7Padding = "DES/CBC/PKCS7Padding";
	public static final String ALGORITHM_DESEDE_CBC_PKCS5Padding = "DESede/CBC/PKCS5Padding";
	public static final String ALGORITHM_DESEDE_CBC_PKCS7Padding = "DESede/CBC/PKCS7Padding";

	/**
	 * 加载provider
	 */
	public static void loadProvider(Provider p) {
		// The provider is added at the lowest preference, and adding one that is already installed
		// does nothing.
		Security.addProvider(p);
	}

	/**
	 * 生成DES秘钥, 请使用generateDESKey()或generateDESedeKey();
	 * 
	 * @return
	 */
	@Deprecated
	public static byte[] generateKey() {
		return generateKey("DES");
	}

	/**
	 * 生成DES秘钥, 推荐使用DESede
	 * 
	 * @return
	 * @see {@link #generateDESedeKey()}
	 */
	public static byte[] generateDESKey() {
		return generateKey("DES");
	}

	public static byte[] generateDESedeKey() {
		return generateKey("DESede");
	}

	/**
	 * Uses the generator's default key size, seeded from SecureRandom, and returns the encoded key
	 * bytes, or null when the algorithm name is unknown. main prints such keys as hex for use as
	 * hexKey.
	 */
	public static byte[] generateKey(String algorithm) {
		try {
			KeyGenerator kg = KeyGenerator.getInstance(algorithm);
			kg.init(new SecureRandom());
			SecretKey secretKey = kg.generateKey();
			return secretKey.getEncoded();
		} catch (NoSuchAlgorithmException e) {
			log.error("generateKey error, no algorithm:" + algorithm);
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 使用秘钥key, 生成64位的DES秘钥;
	 * 
	 * @param key
	 *            将key生成默认的秘钥;
	 */
	@Deprecated
	public static SecretKey generateSecret(byte[] key) throws Exception {
		return getSecretKey(key, "DES");
	}

	/**
	 * 使用秘钥key, 生成64位的DES秘钥;
	 * 
	 * @param key
	 *            将key生成默认的秘钥;
	 */
	public static SecretKey getDESSecretKey(byte[] key) throws Exception {
		return getSecretKey(key, "DES");
	}

	public static SecretKey getDESedeSecret(byte[] key) throws Exception {
		return getSecretKey(key, "DESede");
	}

	/**
	 * 使用秘钥key生成秘钥: DES需8字节key, DESede需24字节key, 其他情况返回null;
	 * 
	 * @param key
	 *            将key生成默认的秘钥;
	 */
	public static SecretKey getSecretKey(byte[] key, String algorithm) throws Exception {
		KeySpec ks = null;
		// Only the bare algorithm names match, ignoring case: "desede" with a 24-byte key works,
		// but DESede/ECB/PKCS5Padding or a 16-byte key is logged and yields null.
		if ("DES".equalsIgnoreCase(algorithm) && key.length == 8) {
			ks = new DESKeySpec(key);
		} else if ("DESede".equalsIgnoreCase(algorithm) && key.length == 24) {
			ks = new DESedeKeySpec(key);
		} else {
			log.error("unsupported algorithm:" + algorithm + "or unknown key length");
			return null;
		}
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(algorithm);
		return keyFactory.generateSecret(ks);
	}

	public static byte[] encrypt(byte[] plain, byte[] key, byte[] iv, String algorithm) {
		return endecrypt(Cipher.ENCRYPT_MODE, plain, key, iv, algorithm);
	}

	public static String encrypt(String plain, String hexKey, String iv, String algorithm) {
		String result = "";
		// Null or empty input gives "", while a cipher failure gives null, so callers must handle
		// both.
		if (StringUtil.isEmpty(plain)) {
			return result;
		}
		try {
			byte[] plainbytes = plain.getBytes(DEFAULT_CHARSET);
			// The IV is taken as the UTF-8 bytes of the text, not as hex, so a DES CBC IV must be
			// a string of 8 single-byte characters. The key, by contrast, is hex, e.g. 16 hex
			// digits for an 8-byte DES key.
			byte[] ivbytes = StringUtil.isEmpty(iv) ? null : iv.getBytes(DEFAULT_CHARSET);
			byte[] data = encrypt(plainbytes, StringUtil.hex2Bytes(hexKey), ivbytes, algorithm);
			// null when the cipher fails, e.g. on a key of the wrong length
			result = data == null ? null : StringUtil.toHex(data);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return result;
	}

	public static String encrypt(String plain, String hexKey, String algorithm) {
		return encrypt(plain, hexKey, null, algorithm);
	}

	public static byte[] encrypt(byte[] plain, byte[] key, String algorithm) {
		return encrypt(plain, key, null, algorithm);
	}

	@Deprecated
	public static byte[] encrypt(byte[] plain, byte[] key) {
		return encrypt(plain, key, DES.ALGORITHM_DES_ECB_PKCS5Padding);
	}

	public static byte[] decrypt(byte[] cliperBytes, byte[] key, byte[] iv, String algorithm) {
		return endecrypt(Cipher.DECRYPT_MODE, cliperBytes, key, iv, algorithm);
	}

	public static String decrypt(String clipers, String hexKey, String iv, String algorithm) {
		String result = "";
		if (StringUtil.isEmpty(clipers)) {
			return result;
		}
		try {
			// Ciphertext is expected as hex, the form encrypt returns, and the decrypted bytes are
			// read back as UTF-8.
			byte[] cliperBytes = StringUtil.hex2Bytes(clipers);
			byte[] ivbytes = StringUtil.isEmpty(iv) ? null : iv.getBytes(DEFAULT_CHARSET);
			byte[] data = decrypt(cliperBytes, StringUtil.hex2Bytes(hexKey), ivbytes, algorithm);
			// null when the cipher fails, e.g. on a wrong key or padding
			result = data == null ? null : new String(data, DEFAULT_CHARSET);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return result;
	}

	public static String decrypt(String clipers, String hexKey, String algorithm) {
		return decrypt(clipers, hexKey, null, algorithm);
	}
	
	public static byte[] decrypt(byte[] cliperBytes, byte[] key, String algorithm){
		return decrypt(cliperBytes, key, null, algorithm);
	}

	@Deprecated
	public static byte[] decrypt(byte[] cliperBytes, byte[] key) {
		return decrypt(cliperBytes, key, ALGORITHM_DES_ECB_PKCS5Padding);
	}

	/**
	 * 使用"DES/CBC/PKCS5Padding"算法及向量iv加密;
	 */
	@Deprecated
	public static byte[] CBCEncrypt(byte[] data, byte[] key, byte[] iv) {
		return encrypt(data, key, iv, DES.ALGORITHM_DES_CBC_PKCS5Padding);
	}

	@Deprecated
	public static byte[] CBCDecrypt(byte[] cliperBytes, byte[] key, byte[] iv) {
		return decrypt(cliperBytes, key, iv, ALGORITHM_DES_CBC_PKCS5Padding);
	}

	private static byte[] endecrypt(int mode, byte[] data, byte[] key, byte[] iv, String algorithm) {
		byte[] encryptedData;
		try {
			// The raw key bytes are used as given and named by the part before the first '/', e.g.
			// DESede/CBC/PKCS5Padding gives DESede; the key length is checked only by Cipher.init.
			SecretKey secretKey = new SecretKeySpec(key, algorithm.split("/")[0]);// 密钥
			Cipher cipher = Cipher.getInstance(algorithm);
			// An IV is passed only when it is non-empty. Giving one to an ECB transformation, or
			// leaving it out when decrypting CBC, makes init throw, which ends in null.
			if (iv != null && iv.length > 0) {
				IvParameterSpec param = new IvParameterSpec(iv);// 向量
				cipher.init(mode, secretKey, param, new SecureRandom());
			} else {
				cipher.init(mode, secretKey, new SecureRandom());
			}
			encryptedData = cipher.doFinal(data);
		} catch (Exception e) {
			// Any failure, including a bad key length, bad padding or an unknown transformation,
			// is logged and reported as null to every caller.
			encryptedData = null;
			log.error("encrypt error:" + e);
			e.printStackTrace();
		}
		return encryptedData;
	}

	/**
	 * Prints a fresh DES key and a fresh DESede key as hex strings.
	 */
	public static void main(String[] args) {
		try {
			String deskey = StringUtil.toHex(generateDESKey());
			String desedekey = StringUtil.toHex(generateDESedeKey());
			System.out.println("deskey:" + deskey);
			System.out.println("desedekey:" + desedekey);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
