/* Stand-in for the in-memory database's transaction exception: the real database is not in this project. */
package com.ixdaro.database.datastore.api.transaction;

/** A transaction could not be started, changed or ended. */
public class DatastoreTransactionException extends Exception {

	private static final long serialVersionUID = 1L;

	public DatastoreTransactionException(final String message) {
		super(message);
	}
}
