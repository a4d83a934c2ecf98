package com.avos.backend.util;

public class DateUtils {

	/* Now, in milliseconds. */
	public static long nowAsTicks() {
		return System.currentTimeMillis();
	}
}
