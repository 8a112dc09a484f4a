package com.zalnovio.app;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * 
 * Small helpers for strings, dates and logging
 * 
 */
public final class Utils {

	public static final class Strings {

		/**
		 * True for null, empty or only white space.
		 */
		public static boolean isBlankString(String value) {
			return value == null || value.trim().isEmpty();
		}
	}

	public static final class DateTime {

		/**
		 * Epoch milliseconds of date parsed with the SimpleDateFormat pattern format, or 0 when it
		 * does not parse.
		 */
		public static long dateToLong(String format, String date) {
			try {
				return new SimpleDateFormat(format).parse(date).getTime();
			} catch (ParseException e) {
				return 0;
			}
		}
	}

	public static final class Log {

		public static void v(String tag, String message) {
			android.util.Log.v(tag, message);
		}
	}
}
