/*
 * Turns a generic parameter map into a ParquetDataTable. It deserializes the map into
 * ParquetLoaderParams. It then splits the configured path into its glob-free absolute part and its
 * glob pattern. It parses those with the client-side encryption config into a PurePath. The path,
 * store name and loading parameters are handed to the table, which does no reading until it is
 * initialised or loaded.
 */
package com.ixdaro.vallarel.loading.parquet.internal.impl;

import com.ixdaro.vallarel.application.internal.DataManager;
import com.ixdaro.vallarel.application.internal.loading.impl.LoadingParams;
import com.ixdaro.vallarel.application.private_.loading.DataTableFactory;
import com.ixdaro.vallarel.application.private_.util.files.FilesUtil;
import com.ixdaro.vallarel.application.private_.util.files.PurePath;

import java.util.Map;

/**
 * Factory for {@link ParquetDataTable}.
 *
 */
public class ParquetDataTableFactory implements DataTableFactory<ParquetDataTable> {

	/**
	 * ParquetSourcePlugin registers this factory with DataTablesRegistry and unregisters it by
	 * this key.
	 */
	public static final String KEY = "PARQUET";

	@Override
	public String getKey() {
		return KEY;
	}

	@Override
	public ParquetDataTable createTable(
			final DataManager manager,
			final String storeToFeed,
			final LoadingParams loadingParams,
			final Map<String, Object> sourceSpecificParams) {

		final ParquetLoaderParams parquetParams =
				DataTableFactory.deserializeMap(sourceSpecificParams, ParquetLoaderParams.class);

		// The absolute part and the glob pattern are passed to FilesUtil.parsePath as separate
		// arguments.
		final FilesUtil.AbsolutePathAndGlobPattern absolutePathAndGlobPattern =
				FilesUtil.splitGlobfreeAbsolutePathAndGlobPattern(parquetParams.getPath());

		final PurePath path =
				FilesUtil.parsePath(
						parquetParams.getClientSideEncryptionConfig(),
						absolutePathAndGlobPattern.globPattern(),
						absolutePathAndGlobPattern.absolutePath(),
						new String[0]);

		// The whole parameter object goes to the table, which takes its columns map and error
		// handling from it.
		return new ParquetDataTable(manager, path, storeToFeed, loadingParams, parquetParams);
	}

}
