/* Stand-in for the in-memory database's transactional writer: the real database is not in this project. */
package com.ixdaro.database.datastore.api.transaction;

import com.ixdaro.database.datastore.api.description.IDatastoreSchemaDescription;

/** Something written to in transactions. */
public interface ITransactionalWriter {

	ITransactionManager asTransactionManager();

	IDatastoreSchemaDescription getSchemaDescription();
}
