/* Stand-in for the in-memory database's schema metadata: the real database is not in this project. */
package com.ixdaro.database.datastore.internal;

import java.util.Collection;
import java.util.List;

/** Metadata of the stores of a database. */
public interface IDatastoreSchemaMetadata {

	/** The names of the stores. */
	Collection<String> getStoreNames();

	/** The fields of a store, in store order. */
	List<String> getFields(String store);

	/** The key fields of a store. */
	List<String> getKeyFields(String store);

	/** The metadata of a store. */
	IStoreMetadata getStoreMetadata(String store);

	/** Metadata of a store. */
	interface IStoreMetadata {

		IStoreFormat getStoreFormat();
	}
}
