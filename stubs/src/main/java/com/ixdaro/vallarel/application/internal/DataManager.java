/* Stand-in for the application's data manager: the real application is not in this project. */
package com.ixdaro.vallarel.application.internal;

import com.ixdaro.database.datastore.api.IDatastore;
import com.ixdaro.database.datastore.internal.impl.Datastore;
import com.ixdaro.database.datastore.internal.impl.FieldDescription;
import com.ixdaro.database.datastore.internal.impl.StoreDescription;
import com.ixdaro.vallarel.application.internal.loading.Schema;
import com.ixdaro.vallarel.application.internal.loading.impl.StoreReader;
import com.ixdaro.vallarel.application.private_.loading.report.LoadingReports;

import java.util.ArrayList;
import java.util.List;

/** The database of the application, its stores and the reports of their loads. */
public class DataManager {

	private final Datastore datastore;

	private final LoadingReports loadingReports = new LoadingReports();

	public DataManager(final Datastore datastore) {
		this.datastore = datastore;
	}

	/** Holder of the database. */
	public interface IDatabaseHolder {

		IDatastore getDatastore();
	}

	/** Manager of the schema of the database. */
	public interface IDatabaseSchemaManager {

		LoadingReports getLoadingReports();
	}

	public IDatabaseHolder getDatabaseHolder() {
		return () -> datastore;
	}

	public IDatabaseSchemaManager getDatabaseSchemaManager() {
		return () -> loadingReports;
	}

	/** @return a view of the fields of a store, {@code null} if the store does not exist */
	public StoreReader createStoreReader(final String store) {
		final StoreDescription description = datastore.getTable(store);
		return description == null ? null : new StoreReader(description);
	}

	/** Creates a store, without key fields, with the fields of a schema. */
	public void createStore(final String store, final Schema schema) {
		final List<FieldDescription> fields = new ArrayList<>();
		schema.forEachField((name, type) -> fields.add(new FieldDescription(name, type.getUndictionarizedDataType())));
		datastore.addStore(new StoreDescription(store, List.of(), fields.toArray(FieldDescription[]::new)));
	}
}
