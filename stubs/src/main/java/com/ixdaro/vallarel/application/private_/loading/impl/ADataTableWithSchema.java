/* Stand-in for the application's data tables: the real application is not in this project. */
package com.ixdaro.vallarel.application.private_.loading.impl;

import com.ixdaro.database.datastore.internal.transaction.impl.TransactionPerformer;
import com.ixdaro.vallarel.application.internal.DataManager;
import com.ixdaro.vallarel.application.internal.loading.Schema;
import com.ixdaro.vallarel.application.internal.loading.impl.LoadingParams;

/** A table loaded into a store from a source that knows the schema of its data. */
public abstract class ADataTableWithSchema {

	protected final DataManager manager;

	protected final String storeToFeed;

	protected final LoadingParams loadingParams;

	protected ADataTableWithSchema(final DataManager manager, final String storeToFeed, final LoadingParams loadingParams) {
		this.manager = manager;
		this.storeToFeed = storeToFeed;
		this.loadingParams = loadingParams;
	}

	/** Discovers the source, once. */
	protected abstract void init();

	/** @return the fields of the data of the source */
	public abstract Schema getSchema();

	/** Loads the data into the store within the open transaction of the performer. */
	public abstract void loadWithinTransaction(TransactionPerformer transactionPerformer, String branch);

	/**
	 * Loads the data into the store, created from the schema if it does not exist, in one transaction
	 * that is committed, or rolled back on failure.
	 */
	public void load(final String branch) {
		if (manager.createStoreReader(storeToFeed) == null) {
			manager.createStore(storeToFeed, getSchema());
		}
		final TransactionPerformer performer =
				new TransactionPerformer(manager.getDatabaseHolder().getDatastore().getTransactionManager());
		performer.start(branch, storeToFeed);
		try {
			loadWithinTransaction(performer, branch);
			performer.forceCommit();
		} finally {
			performer.rollback();
		}
	}
}
