/*
 * Converts Dates to and from compact digit strings at day, hour and minute precision, in the JVM's
 * default time zone, and exposes the hour and minute strings as numbers. Every format or parse
 * builds its own SimpleDateFormat, because those instances hold mutable state and cannot be shared
 * between threads.
 */
package com.avos.backend.logic;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DateTimeLogic {

	private static final Logger logger = LoggerFactory
			.getLogger(DateTimeLogic.class.getName());

	private static final String DAY_FORMAT_STR = "yyyyMMdd";
	private static final String HOUR_FORMAT_STR = "yyyyMMddHH";
	private static final String MINUTE_FORMAT_STR = "yyyyMMddHHmm";

	public static long getMinuteAsLong(Date date) {
		// The twelve-digit yyyyMMddHHmm string fits in a long, and parseMinute(Long) turns it back
		// into a Date.
		return new Long(formatMinute(date));
	}

	public static long getHourAsLong(Date date) {
		return Long.parseLong(formatHour(date));
	}

	public static int getHourAsInt(Date date) {
		// The ten-digit yyyyMMddHH value must stay within int range, or parseInt throws
		// NumberFormatException.
		return Integer.parseInt(formatHour(date));
	}

	public static String formatDay(Date date) {
		return format(date, DAY_FORMAT_STR);
	}

	public static String formatHour(Date date) {
		return format(date, HOUR_FORMAT_STR);
	}

	public static String formatMinute(Date date) {
		return format(date, MINUTE_FORMAT_STR);
	}

	public static Date parseDay(String s) {
		return parse(s, DAY_FORMAT_STR);
	}

	public static Date parseHour(String s) {
		return parse(s, HOUR_FORMAT_STR);
	}

	public static Date parseMinute(String s) {
		return parse(s, MINUTE_FORMAT_STR);
	}
	
	public static Date parseMinute(Long l) {
		// A null argument becomes the text "null", which fails to parse and yields null.
		return parse(String.valueOf(l), MINUTE_FORMAT_STR);
	}
	

	private static String format(Date date, String formatStr) {
		SimpleDateFormat sdf = new SimpleDateFormat(formatStr);
		return sdf.format(date);
	}

	private static Date parse(String s, String formatStr) {
		SimpleDateFormat sdf = new SimpleDateFormat(formatStr);
		try {
			return sdf.parse(s);
		} catch (ParseException e) {
			logger.warn("Can't parse date '" + s + "' with format: '"
					+ formatStr + "'", e);
			// Failures are logged and returned as null, so every caller must check for null rather
			// than catch an exception.
			return null;
		}
	}

}
