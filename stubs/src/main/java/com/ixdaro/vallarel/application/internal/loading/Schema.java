/* Stand-in for the application's table schemas: the real application is not in this project. */
package com.ixdaro.vallarel.application.internal.loading;

import java.util.Map;
import java.util.function.BiConsumer;

/**
 * The fields of a table and their types, in order.
 *
 * @param fields the type of each field, in field order
 */
public record Schema(Map<String, Type> fields) {

	public void forEachField(final BiConsumer<String, Type> action) {
		fields.forEach(action);
	}

	/** @return the type of a field, {@code null} if absent */
	public Type getType(final String field) {
		return fields.get(field);
	}
}
