/* Stand-in for the in-memory database's transaction manager: the real database is not in this project. */
package com.ixdaro.database.datastore.api.transaction;

import com.ixdaro.database.datastore.api.transaction.stats.IDatastoreSchemaTransactionInformation;

import java.util.Collection;

/** Opens, fills and ends the transactions of a database. */
public interface ITransactionManager {

	/** Opens a transaction on a branch locking the given stores (all of them if {@code null}). */
	void startTransactionFromBranch(String branch, String parentBranch, String... stores) throws DatastoreTransactionException;

	/** Makes the changes of the open transaction visible. */
	IDatastoreSchemaTransactionInformation commitTransaction() throws DatastoreTransactionException;

	/** Discards the changes of the open transaction. */
	void rollbackTransaction() throws DatastoreTransactionException;

	/** Adds rows (in store field order) to a store, replacing those of the same key. */
	void addAll(String store, Collection<Object[]> tuples);

	/** Removes the rows of the given keys (values of the key fields, in key order). */
	void removeAll(String store, Collection<Object[]> keys) throws DatastoreTransactionException;
}
