/* Stand-in for the in-memory database's record blocks: the real database is not in this project. */
package com.ixdaro.database.datastore.api.transaction.advanced;

import com.ixdaro.tech.chunks.api.table.ITableWithDefaultValueWriter;

/** A block of rows of a store, written field by field then added to the open transaction. */
public interface ITransactionRecordBlock extends ITableWithDefaultValueWriter {

	/** Keeps only the first rows of the block. */
	void setSize(int size);
}
