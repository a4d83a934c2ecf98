/*
 * Loads key/value settings once, in the constructor, from a classpath resource and serves them as
 * strings or parsed ints. A missing resource leaves the set empty, so every lookup falls back to
 * its default.
 */
package com.avos.backend;

import java.io.InputStream;
import java.util.Properties;

/* Settings read from a properties file on the classpath. */
public class Configuration {
	private final Properties properties = new Properties();

	public Configuration(String resource) {
		try (InputStream in = Configuration.class.getClassLoader().getResourceAsStream(resource)) {
			if (in != null)
				properties.load(in);
		} catch (Exception e) {
			throw new RuntimeException("cannot read " + resource, e);
		}
	}

	public String getStringValue(String key, String defaultValue) {
		return properties.getProperty(key, defaultValue);
	}

	public int getIntValue(String key, String defaultValue) {
		// Whitespace is trimmed before parsing, and a non-numeric value throws
		// NumberFormatException.
		return Integer.parseInt(getStringValue(key, defaultValue).trim());
	}

	/**
	 * The key must be present, since no default is given.
	 */
	public int getIntValue(String key) {
		return getIntValue(key, null);
	}
}
