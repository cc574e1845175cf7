/* Stand-in for the in-memory database's schema helpers: the real database is not in this project. */
package com.ixdaro.database.internal.schema;

import com.ixdaro.database.datastore.api.description.IDatastoreSchemaDescription;
import com.ixdaro.database.datastore.api.description.IStoreDescription;

import java.util.Collection;
import java.util.List;

/** Helpers on database schemas. */
public final class DatabaseSchemaUtil {

	private DatabaseSchemaUtil() {}

	/** Projects rows of a store (in field order) on its key fields. */
	public static List<Object[]> extractKeyFields(
			final IDatastoreSchemaDescription schema, final String store, final Collection<Object[]> tuples) {
		final IStoreDescription description = schema.getTable(store);
		final int[] keyPositions = description.getKeyFields().stream()
				.mapToInt(description.getFieldNames()::indexOf)
				.toArray();
		return tuples.stream().map(tuple -> {
			final Object[] key = new Object[keyPositions.length];
			for (int i = 0; i < key.length; i++) {
				key[i] = tuple[keyPositions[i]];
			}
			return key;
		}).toList();
	}
}
