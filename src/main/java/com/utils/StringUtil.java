/*
 * Converts between strings and byte arrays in the platform default charset, pads fixed-length
 * buffers, and checks strings for blankness and numeric form.
 */
package com.utils;

import java.math.BigDecimal;
import java.nio.charset.Charset;

public final class StringUtil {
	private StringUtil() {
	}

	/**
	 * With maxsize above zero, returns exactly maxsize bytes: shorter text is zero-padded and
	 * longer text is cut at the byte count, e.g. "abc" with 5 gives a,b,c,0,0. Zero or less
	 * returns the plain encoding.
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
			// trim removes the zero padding that stringToBytes adds as well as spaces; null or
			// empty input gives null, not "".
			return new String(src, Charset.defaultCharset()).trim();
		}
		return null;
	}

	public static boolean isEmpty(String src) {
		return src == null || src.trim().isEmpty();
	}

	/**
	 * Any form BigDecimal parses counts, such as "-2.5" or "1e3"; null, blank strings or
	 * surrounding spaces fail the parse and give false.
	 */
	public static boolean isNumeric(String str){
		  try {
		  BigDecimal bigStr = new BigDecimal(str);
		  str=bigStr.toString();
		  } catch (Exception e) {
		   return false;
		  }
		   return true;
		  }
}
