/* Stand-in for the application's table schemas: the real application is not in this project. */
package com.ixdaro.vallarel.application.private_.impl;

import com.ixdaro.vallarel.application.internal.loading.Schema;
import com.ixdaro.vallarel.application.internal.loading.Type;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Builds a {@link Schema} field after field. */
public class SchemaBuilder {

	private final Map<String, Type> fields = new LinkedHashMap<>();

	public static SchemaBuilder startBuilding() {
		return new SchemaBuilder();
	}

	public SchemaBuilder withField(final String name, final Type type) {
		fields.put(name, type);
		return this;
	}

	public Schema build() {
		return new Schema(Collections.unmodifiableMap(new LinkedHashMap<>(fields)));
	}
}
