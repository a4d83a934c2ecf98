/*
 * A metric sample pairing a host name and key with a Double value, which can be null. No setters,
 * so it is fixed after construction.
 */
package com.avos.backend.metrics;

public class BasicDatum {
	private String hostname;
	private String key;
	private Double value;

	public BasicDatum(String hostname, String key, Double value) {
		this.hostname = hostname;
		this.key = key;
		this.value = value;
	}

	public String getHostname() {
		return hostname;
	}

	public String getKey() {
		return key;
	}

	public Double getValue() {
		return value;
	}
}
