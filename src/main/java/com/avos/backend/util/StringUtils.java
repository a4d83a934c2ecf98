/*
 * Small string helpers: a null-or-empty test, lenient integer parsing, UTF-8 byte length, and name
 * lookup for ScreenshotPolicy.
 */
package com.avos.backend.util;

import com.avos.backend.fetcher.ScreenshotPolicy;

import java.io.UnsupportedEncodingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StringUtils {
	private static final Logger logger = LoggerFactory.getLogger(StringUtils.class);

	public static final String EMPTY_STRING = "";
	/**
	 * Holds one empty string, not zero elements.
	 */
	public static final String[] EMPTY_ARRAY = { EMPTY_STRING };
	public static StringSplitter SPACE_SPLITTER = new StringSplitter(" ");

	public static boolean isNullOrEmpty(String input) {
		if (input == null)
			return true;
		if (input.length() == 0)
			return true;
		return false;
	}

	/**
	 * Returns null both for null and for non-numeric input such as "12px", logging the latter at
	 * debug level.
	 */
	public static Integer convertToInt(String s) {
		if (s != null) {
			try {
				return Integer.parseInt(s);
			} catch (NumberFormatException e) {
				logger.debug("Encountered non-numeric width/height value: " + s);
				return null;
			}
		}
		return null;
	}

	public static int getStringBytesLength(String s) {
		// The length*2 fallback only applies if UTF-8 is rejected, which Java platforms do not do;
		// "é" measures 2 bytes.
		int ret = s.length() * 2;
		try {
			ret = s.getBytes("utf-8").length;
		} catch (UnsupportedEncodingException e) {
			logger.error("String {} could not convert to utf-8", s);
		}
		return ret;
	}
	
	/*
	 * search the enum return the enum value
	 */
	public static ScreenshotPolicy getScreenshotPolicy(String val) {
		// Exact, case-sensitive match on the constant name; any unknown name falls back to NEVER.
		for(ScreenshotPolicy p: ScreenshotPolicy.values()) {
			if(val.equals(p.name())) {
				return p;
			}
		}
		return ScreenshotPolicy.NEVER;
	}
}
