/* Stand-in for the application's registry of sources: the real application is not in this project. */
package com.ixdaro.vallarel.application.internal.loading.source;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The sources of the application, by key. */
public final class SourceRegistry {

	private static final Map<String, Source> SOURCES = new ConcurrentHashMap<>();

	private SourceRegistry() {}

	public static void register(final Source source) {
		SOURCES.put(source.getKey(), source);
	}

	public static void unregister(final String key) {
		SOURCES.remove(key);
	}

	/** @return the source of the key, {@code null} if none */
	public static Source get(final String key) {
		return SOURCES.get(key);
	}
}
