package com.utils;

import android.util.Base64;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the password sent to the server: AES/ECB/PKCS5Padding under one fixed 16-byte key,
 * Base64 (NO_WRAP). Deterministic, so the same password always gives the same text.
 */
public class AESUitls {
	private static final byte[] KEY = "rendavio-aeskey1".getBytes(Charset.forName("UTF-8"));
	private static AESUitls instance;

	private AESUitls() {
	}

	public static synchronized AESUitls getInstance() {
		if (instance == null) {
			instance = new AESUitls();
		}
		return instance;
	}

	public String encryptData(String data) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
			byte[] out = cipher.doFinal(data.getBytes(Charset.forName("UTF-8")));
			return Base64.encodeToString(out, Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
