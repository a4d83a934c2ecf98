/*
 * Unchecked exception that carries only a message; callers need not declare it.
 */
package com.avos.backend.util;

public class ArgumentException extends RuntimeException {
	private static final long	serialVersionUID	= -8606943472120925546L;

	public ArgumentException(String message) {
		super(message);
	}
}
