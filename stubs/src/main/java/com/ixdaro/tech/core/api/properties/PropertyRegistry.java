/* Stand-in for the core library's property registry: the real class is not in this project. */
package com.ixdaro.tech.core.api.properties;

/** Reads properties from the system properties, with a default for absent ones. */
public final class PropertyRegistry {

	private PropertyRegistry() {}

	public static boolean getBoolean(final String property, final boolean defaultValue) {
		final String value = System.getProperty(property);
		return value == null ? defaultValue : Boolean.parseBoolean(value);
	}

	public static int getInteger(final String property, final int defaultValue) {
		return Integer.getInteger(property, defaultValue);
	}
}
