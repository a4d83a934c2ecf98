/*
 * Holds one metric event as four string fields, which Spring Data MongoDB maps to same-named
 * document fields; the setters do no checks, so any field may be null.
 */
package com.avos.backend.metrics;

import org.springframework.data.mongodb.core.mapping.Document;

/* A metric event as MulticaseSinker stores it in MongoDB. */
@Document
public class CommonEvent {
	private String namespace;
	private String hostname;
	private String dimension;
	/**
	 * The metric value is kept as text, so numbers are stored in string form.
	 */
	private String value;

	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public String getDimension() {
		return dimension;
	}

	public void setDimension(String dimension) {
		this.dimension = dimension;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
