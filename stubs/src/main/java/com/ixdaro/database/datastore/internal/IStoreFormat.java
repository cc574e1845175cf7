/* Stand-in for the in-memory database's store format: the real database is not in this project. */
package com.ixdaro.database.datastore.internal;

import com.ixdaro.tech.records.api.IRecordFormat;

import java.util.List;

/** Format of the rows of a store; two formats are equal when their fields are. */
public interface IStoreFormat {

	List<String> getFieldNames();

	/** The format of the records of the store. */
	IRecordFormat getRecordFormat();
}
