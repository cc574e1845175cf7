/* Stand-in for the application's data-table factories: the real application is not in this project. */
package com.ixdaro.vallarel.application.private_.loading;

import com.ixdaro.tech.serialization.jackson.internal.JacksonSerializer;
import com.ixdaro.vallarel.application.internal.DataManager;
import com.ixdaro.vallarel.application.internal.loading.impl.LoadingParams;
import com.ixdaro.vallarel.application.private_.loading.impl.ADataTableWithSchema;

import java.util.Map;

/**
 * Creates the data tables of a kind of source, registered under a key in the {@link DataTablesRegistry}.
 *
 * @param <T> the type of the tables
 */
public interface DataTableFactory<T extends ADataTableWithSchema> {

	/** @return the parameters of a source, read from their map form */
	static <P> P deserializeMap(final Map<String, Object> params, final Class<P> paramsClass) {
		return JacksonSerializer.getObjectMapper().convertValue(params, paramsClass);
	}

	String getKey();

	/**
	 * @param manager the data of the application
	 * @param storeToFeed the store the table loads
	 * @param loadingParams how the table is loaded
	 * @param sourceSpecificParams the parameters of the source, in map form
	 * @return the table
	 */
	T createTable(DataManager manager, String storeToFeed, LoadingParams loadingParams, Map<String, Object> sourceSpecificParams);
}
