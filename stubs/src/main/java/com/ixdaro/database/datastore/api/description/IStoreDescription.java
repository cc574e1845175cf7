/* Stand-in for the in-memory database's store description: the real database is not in this project. */
package com.ixdaro.database.datastore.api.description;

import java.util.List;

/** Description of a store: its fields in order and its key. */
public interface IStoreDescription {

	/** The fields, in store order. */
	List<? extends IFieldDescription> getFields();

	/** The field names, in store order. */
	List<String> getFieldNames();

	/** The names of the fields that make the key of a row. */
	List<String> getKeyFields();
}
