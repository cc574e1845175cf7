/* Stand-in for the application's file data tables: the real application is not in this project. */
package com.ixdaro.vallarel.application.private_.loading.impl;

import com.ixdaro.database.datastore.internal.transaction.impl.TransactionPerformer;
import com.ixdaro.vallarel.application.internal.DataManager;
import com.ixdaro.vallarel.application.internal.loading.impl.LoadingParams;
import com.ixdaro.vallarel.application.private_.util.files.PurePath;

/** A table loaded from the files of a path. */
public abstract class AFileBasedDataTable extends ADataTableWithSchema {

	/** The path of the files to load. */
	protected final PurePath initialPath;

	protected AFileBasedDataTable(
			final DataManager manager, final String storeToFeed, final LoadingParams loadingParams, final PurePath initialPath) {
		super(manager, storeToFeed, loadingParams);
		this.initialPath = initialPath;
	}

	/** Loads the files of a path into the store within the open transaction. */
	protected abstract void loadPathWithinTransaction(PurePath fileToLoad, String branch);

	@Override
	public void loadWithinTransaction(final TransactionPerformer transactionPerformer, final String branch) {
		loadPathWithinTransaction(initialPath, branch);
		transactionPerformer.forceCommit();
	}
}
