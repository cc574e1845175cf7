/* Stand-in for the in-memory database's commit information: the real database is not in this project. */
package com.ixdaro.database.datastore.api.transaction.stats;

/** What a committed transaction did. */
public interface IDatastoreSchemaTransactionInformation {
}
