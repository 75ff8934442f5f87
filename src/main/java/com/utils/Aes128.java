package com.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** AES-128 single-block decryption (ECB, no padding) under a key set by incryptkey. */
public class Aes128 {
	private byte[] key;

	public Aes128() {
	}

	public void incryptkey(byte[] key16) {
		key = key16.clone();
	}

	public byte[] DataDecrypt(byte[] in16) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
			return cipher.doFinal(in16, 0, 16);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
