/*
 * Turns a throwable's printed stack trace into a string. It also follows cause links to the
 * innermost exception, stopping at a cause that points to itself.
 */
package com.avos.backend.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class LogUtils {

	public static String getStackTrace(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/* The innermost cause of an exception. */
	public static Throwable getWrappedException(Exception ex) {
		Throwable t = ex;
		while (t.getCause() != null && t.getCause() != t)
			t = t.getCause();
		return t;
	}
}
