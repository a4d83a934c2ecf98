/*
 * Checked exception with only a message, so callers must catch or declare it.
 */
package com.avos.backend.util;

public class InvalidOperationException extends Exception {
	private static final long	serialVersionUID	= 5046641065710331582L;

	public InvalidOperationException(String message) {
		super(message);
	}
}
