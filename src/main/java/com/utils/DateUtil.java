package com.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {
	/** The date text read with the pattern in the default time zone, as epoch seconds (0 if unreadable). */
	public static long date2TimeStampLong(String date, String pattern) {
		try {
			return new SimpleDateFormat(pattern).parse(date).getTime() / 1000;
		} catch (ParseException e) {
			e.printStackTrace();
			return 0;
		}
	}

	/** Epoch milliseconds formatted with the pattern in the default time zone. */
	public static String timeStamp2Date(long millis, String pattern) {
		return new SimpleDateFormat(pattern).format(new Date(millis));
	}
}
