/*
 * Keeps one separator string, set at construction and never changed.
 */
package com.avos.backend.util;

public class StringSplitter {
	private final String separator;

	public StringSplitter(String separator) {
		this.separator = separator;
	}
}
