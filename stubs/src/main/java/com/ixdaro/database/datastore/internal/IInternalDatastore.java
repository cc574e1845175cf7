/* Stand-in for the in-memory database's internal interface: the real database is not in this project. */
package com.ixdaro.database.datastore.internal;

import com.ixdaro.database.datastore.api.IDatastore;

/** Internal view of a database. */
public interface IInternalDatastore extends IDatastore {

	/** The metadata that queries read. */
	IQueryMetadata getQueryMetadata();

	/** Metadata read by the queries. */
	interface IQueryMetadata {

		IDatastoreSchemaMetadata getMetadata();
	}
}
