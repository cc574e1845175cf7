/* Stand-in for the application's cloud plug-in type: the real application is not in this project. */
package com.ixdaro.vallarel.application.internal.loading.cloud;

import com.ixdaro.cloud.common.api.CloudFetchingConfig;
import com.ixdaro.cloud.common.api.entity.ICloudEntity;
import com.ixdaro.cloud.common.api.entity.ICloudEntityChannelFactory;
import com.ixdaro.source.parquet.api.IStoreToParquetMapping;
import com.ixdaro.source.parquet.api.parsers.IParquetFieldParsers;
import com.ixdaro.source.parquet.internal.impl.ParquetParser;
import com.ixdaro.vallarel.application.internal.plugins.Plugin;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;

/**
 * A plug-in giving access to the files of a cloud storage.
 *
 * @param <E> the type of the objects of the storage
 * @param <C> the type of the client of the storage
 */
public interface CloudPlugin<E extends ICloudEntity, C> extends Plugin {

	/**
	 * @param fullPath a path without glob
	 * @param pattern the glob of the files under the path, {@code null} for all
	 * @param config the client-side encryption configuration, {@code null} for none
	 * @return the cloud path, empty if the path is not one of this storage
	 */
	Optional<? extends ACloudPath<E, C>> parsePath(String fullPath, String pattern, Map<String, Object> config);

	/** @return the factory of the channels reading the objects of this storage */
	ICloudEntityChannelFactory<E> createChannelFactory(CloudFetchingConfig config, ExecutorService executorService);

	/** @return the factory of the CSV topics of this storage */
	CloudCsvTopicFactory<E> createCsvTopicFactory();

	/** Parses the Parquet objects of the path into the store of the mapping. */
	void visitPath(ACloudPath<E, ?> cloudPath, ParquetParser parser, IParquetFieldParsers parsers, IStoreToParquetMapping mapping);
}
