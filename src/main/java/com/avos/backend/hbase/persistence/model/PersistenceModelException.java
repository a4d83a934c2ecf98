/*
 * Unchecked exception for translation failures; ERROR_TUPLE_TO_POJO is a String.format pattern
 * whose single %s takes the target class name.
 */
package com.avos.backend.hbase.persistence.model;

public class PersistenceModelException extends RuntimeException{

	private static final long serialVersionUID = 1L;

	public PersistenceModelException(String message) {
		super(message);
	}
	public PersistenceModelException(String message, Throwable cause) {
		super(message, cause);
	}

	public static final String ERROR_TUPLE_TO_POJO = "Could not build a POJO of type %s from the tuple with metadata provided";
}
