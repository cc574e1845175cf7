package com.ixdaro.cloud.common.api.source.csv;

import com.ixdaro.cloud.common.api.entity.ICloudEntity;
import com.ixdaro.cloud.common.api.entity.ICloudEntityPath;
import com.ixdaro.source.csv.api.ACsvTopic;
import com.ixdaro.source.csv.api.ICsvDataProvider;

/**
 * Creates the {@link ICsvDataProvider data providers} of CSV objects of a cloud storage.
 *
 * @param <E> the type of the objects
 */
public interface ICloudCsvDataProviderFactory<E extends ICloudEntity> {

	/**
	 * @param path the path of the object
	 * @param status what happened to the object
	 * @return the provider of the content of the object
	 */
	ICsvDataProvider<ICloudEntityPath<E>> createDataProvider(ICloudEntityPath<E> path, ACsvTopic.ResourceStatus status);
}
