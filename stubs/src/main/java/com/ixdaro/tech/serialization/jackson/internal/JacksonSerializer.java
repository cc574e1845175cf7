/* Stand-in for the core library's JSON serialization: the real class is not in this project. */
package com.ixdaro.tech.serialization.jackson.internal;

import com.fasterxml.jackson.databind.ObjectMapper;

/** The JSON mapper of the application. */
public final class JacksonSerializer {

	private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

	private JacksonSerializer() {}

	public static ObjectMapper getObjectMapper() {
		return OBJECT_MAPPER;
	}
}
