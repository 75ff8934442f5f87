/*
 * Offers the same default-charset string and byte conversions and blank check as StringUtil,
 * without the numeric test.
 */
package com.utils;

import java.nio.charset.Charset;

public final class Strings {
	private Strings() {
	}

	/**
	 * A positive maxsize yields a buffer of exactly that length, zero-padded or truncated by
	 * bytes.
	 */
	public static byte[] stringToBytes(String src, int maxsize) {
		if (maxsize <= 0) {
			return src.getBytes(Charset.defaultCharset());
		}

		byte[] arr = new byte[maxsize];
		byte[] nbtys = src.getBytes(Charset.defaultCharset());

		if (nbtys.length <= maxsize) {
			System.arraycopy(nbtys, 0, arr, 0, nbtys.length);
		} else {
			System.arraycopy(nbtys, 0, arr, 0, maxsize);
		}
		return arr;
	}
	
	public static byte[] stringToBytes(String src) {
		return stringToBytes(src, 0);
	}

	public static String bytesToString(byte[] src) {
		if (src != null && src.length > 0) {
			// Trimming strips the zero padding from fixed-length buffers; null or empty arrays
			// give null.
			return new String(src, Charset.defaultCharset()).trim();
		}
		return null;
	}

	public static boolean isEmpty(String src) {
		return src == null || src.trim().isEmpty();
	}
	
}
