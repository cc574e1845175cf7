/* Stand-in for the in-memory database's missing-transaction exception: the real database is not in this project. */
package com.ixdaro.database.datastore.api.transaction;

/** A store was written to outside of a transaction. */
public class NoTransactionException extends IllegalStateException {

	private static final long serialVersionUID = 1L;

	public NoTransactionException(final String message) {
		super(message);
	}
}
