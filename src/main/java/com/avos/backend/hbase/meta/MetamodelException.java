/*
 * Unchecked exception with a message and optional cause; callers need not declare it.
 */
package com.avos.backend.hbase.meta;

public class MetamodelException extends RuntimeException{

	private static final long serialVersionUID = 1L;

	public MetamodelException(String message) {
		super(message);
	}
	public MetamodelException(String message, Throwable cause) {
		super(message, cause);
	}
}
