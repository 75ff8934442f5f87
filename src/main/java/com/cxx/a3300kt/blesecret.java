package com.cxx.a3300kt;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * BLE session cipher shared with the key box. encryptinit derives the session key as
 * AES-128/ECB (no padding) under key (16 bytes) of the seed zero-padded or cut to 16 bytes.
 * encrypt gives AES-128/ECB under the session key of the first len bytes of in, zero-padded to
 * 16 bytes (the buffer argument is not used).
 */
public class blesecret {
	private static byte[] sessionKey;

	public static synchronized void encryptinit(byte[] seed, byte[] key) {
		sessionKey = aes(key, seed, seed.length);
	}

	public static synchronized byte[] encrypt(byte[] in, byte[] buf, int len) {
		return aes(sessionKey, in, len);
	}

	private static byte[] aes(byte[] key, byte[] in, int len) {
		byte[] block = new byte[16];
		System.arraycopy(in, 0, block, 0, Math.min(Math.min(len, in.length), 16));
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
			return cipher.doFinal(block);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
