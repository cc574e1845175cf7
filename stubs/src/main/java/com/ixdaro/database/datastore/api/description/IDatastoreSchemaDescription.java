/* Stand-in for the in-memory database's schema description: the real database is not in this project. */
package com.ixdaro.database.datastore.api.description;

import java.util.Collection;

/** Description of the stores of a database. */
public interface IDatastoreSchemaDescription {

	/** The description of a store. */
	IStoreDescription getTable(String store);

	/** The names of the stores. */
	Collection<String> getTableNames();
}
