/* Stand-in for the in-memory database's transaction helper: the real database is not in this project. */
package com.ixdaro.database.datastore.internal.transaction.impl;

import com.ixdaro.database.datastore.api.transaction.DatastoreTransactionException;
import com.ixdaro.database.datastore.api.transaction.ITransactionManager;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

/** Runs a transaction: starts it, then commits it once, or rolls it back. */
public class TransactionPerformer {

	private final ITransactionManager transactionManager;

	private boolean open;

	public TransactionPerformer(final ITransactionManager transactionManager) {
		this.transactionManager = transactionManager;
	}

	/** Starts a transaction on a branch, locking the given stores. */
	public void start(final String branch, final String... stores) {
		try {
			this.transactionManager.startTransactionFromBranch(branch, null, stores);
			this.open = true;
		} catch (final DatastoreTransactionException e) {
			throw new IxdaRoRuntimeException(e);
		}
	}

	/** Commits the transaction if it is still open. */
	public void forceCommit() {
		if (this.open) {
			this.open = false;
			try {
				this.transactionManager.commitTransaction();
			} catch (final DatastoreTransactionException e) {
				throw new IxdaRoRuntimeException(e);
			}
		}
	}

	/** Rolls the transaction back if it is still open. */
	public void rollback() {
		if (this.open) {
			this.open = false;
			try {
				this.transactionManager.rollbackTransaction();
			} catch (final DatastoreTransactionException e) {
				throw new IxdaRoRuntimeException(e);
			}
		}
	}
}
