/* Stand-in for the in-memory database's record block factories: the real database is not in this project. */
package com.ixdaro.database.datastore.api.transaction.advanced;

/** Creates the record blocks of a store. */
public interface ITransactionRecordBlockFactory {

	ITransactionRecordBlock createBlock();
}
