/* Stand-in for the application's view of a store: the real application is not in this project. */
package com.ixdaro.vallarel.application.internal.loading.impl;

import com.ixdaro.database.datastore.api.description.IFieldDescription;
import com.ixdaro.database.datastore.api.description.IStoreDescription;
import com.ixdaro.vallarel.application.internal.loading.Type;

import java.util.List;

/** The fields of an existing store and their types. */
public class StoreReader {

	private final IStoreDescription store;

	public StoreReader(final IStoreDescription store) {
		this.store = store;
	}

	public List<String> getFields() {
		return store.getFieldNames();
	}

	/** @return the type of a field of the store */
	public Type getFieldType(final String field) {
		final IFieldDescription description = store.getFields().get(store.getFieldNames().indexOf(field));
		return Type.of(description.getType().getUndictionarizedDataType());
	}
}
