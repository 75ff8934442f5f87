package com.utils;

import java.nio.charset.Charset;
import java.security.MessageDigest;

public class MD5Utils {
	/** MD5 of the UTF-8 text as 32 lower-case hex digits. */
	public static String stringToMD5(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(Charset.forName("UTF-8")));
			return ConvertUtils.byte2HexStr2(d);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static String encrypt(String s) {
		return stringToMD5(s);
	}
}
