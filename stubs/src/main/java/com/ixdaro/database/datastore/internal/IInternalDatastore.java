/* Stand-in for the in-memory database's internal interface: the real database is not in this project. */
package com.ixdaro.database.datastore.internal;

import com.ixdaro.database.datastore.api.IDatastore;
import com.ixdaro.database.datastore.internal.dictionary.ISchemaDictionaryProvider;
import com.ixdaro.database.datastore.internal.transaction.IInternalTransactionManager;

/** Internal view of a database. */
public interface IInternalDatastore extends IDatastore {

	@Override
	IInternalTransactionManager getTransactionManager();

	/** The last version of the main branch. */
	IMasterHead getMasterHead();

	/** The metadata that queries read. */
	IQueryMetadata getQueryMetadata();

	/** A version of the database. */
	interface IMasterHead {

		ISchemaVersion getSchema();
	}

	/** The schema of a version of the database. */
	interface ISchemaVersion {

		ISchemaDictionaryProvider getDictionaries();
	}

	/** Metadata read by the queries. */
	interface IQueryMetadata {

		IDatastoreSchemaMetadata getMetadata();
	}
}
