/* Stand-in for the in-memory database's main interface: the real database is not in this project. */
package com.ixdaro.database.datastore.api;

import com.ixdaro.database.datastore.api.description.IDatastoreSchemaDescription;
import com.ixdaro.database.datastore.api.transaction.ITransactionManager;
import com.ixdaro.database.datastore.api.transaction.ITransactionalWriter;
import com.ixdaro.tech.mvcc.api.IEpoch;

/** An in-memory database of stores (tables). */
public interface IDatastore extends ITransactionalWriter {

	/** The description of the current stores. */
	IDatastoreSchemaDescription getCurrentSchema();

	/** The manager of the transactions writing into the stores. */
	ITransactionManager getTransactionManager();

	/** The last committed epoch of a branch ({@code null} for the main one). */
	IEpoch getHead(String branch);
}
