/* Stand-in for the in-memory database's internal transaction manager: the real database is not in this project. */
package com.ixdaro.database.datastore.internal.transaction;

import com.ixdaro.database.datastore.api.transaction.ITransactionManager;
import com.ixdaro.database.datastore.api.transaction.advanced.BlockOptions;
import com.ixdaro.database.datastore.api.transaction.advanced.ITransactionRecordBlock;
import com.ixdaro.database.datastore.api.transaction.advanced.ITransactionRecordBlockFactory;

/** Transaction manager adding rows by blocks. */
public interface IInternalTransactionManager extends ITransactionManager {

	/** Creates the factory of blocks of at most the given number of rows of a store. */
	ITransactionRecordBlockFactory createUnsafeBlockFactory(String store, int maxBlockSize, BlockOptions options);

	/** Adds the rows of a block to the open transaction. */
	void addRecords(ITransactionRecordBlock block);
}
