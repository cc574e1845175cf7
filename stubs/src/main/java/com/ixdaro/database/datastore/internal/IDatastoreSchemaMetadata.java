/* Stand-in for the in-memory database's schema metadata: the real database is not in this project. */
package com.ixdaro.database.datastore.internal;

/** Metadata of the stores of a database. */
public interface IDatastoreSchemaMetadata {

	/** The metadata of a store. */
	IStoreMetadata getStoreMetadata(String store);

	/** Metadata of a store. */
	interface IStoreMetadata {

		IStoreFormat getStoreFormat();
	}
}
