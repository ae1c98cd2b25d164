/*
 * Loads a classpath properties file into a new Properties object on each call and turns read
 * failures into UncheckedIOException.
 */
package com.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public class PropertiesHelper {

	// 读类路径下的properties，如 /application.properties
	public Properties getProperties(String resource) {
		Properties properties = new Properties();
		// A missing resource yields a null stream, which Properties.load rejects with
		// NullPointerException.
		try (InputStream in = PropertiesHelper.class.getResourceAsStream(resource)) {
			properties.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return properties;
	}
}
