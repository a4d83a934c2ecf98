/*
 * Unchecked exception holding just a message, so throwing it needs no throws clause.
 */
package com.avos.backend.util;

public class ArgumentOutOfRangeException extends RuntimeException {
	private static final long	serialVersionUID	= 1680523561202045025L;

	public ArgumentOutOfRangeException(String message) {
		super(message);
	}
}
