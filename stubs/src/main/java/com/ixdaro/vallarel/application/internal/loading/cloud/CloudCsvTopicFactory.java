/* Stand-in for the application's cloud CSV topics: the real application is not in this project. */
package com.ixdaro.vallarel.application.internal.loading.cloud;

import com.ixdaro.cloud.common.api.CloudFetchingConfig;
import com.ixdaro.cloud.common.api.entity.ICloudEntity;
import com.ixdaro.cloud.common.api.entity.ICloudEntityPath;
import com.ixdaro.source.csv.api.ACsvTopic;
import com.ixdaro.source.csv.api.ICsvParserConfiguration;

/**
 * Creates the CSV topics of the objects of a cloud storage.
 *
 * @param <E> the type of the objects
 */
public interface CloudCsvTopicFactory<E extends ICloudEntity> {

	/**
	 * @param topic the name of the topic
	 * @param configuration how the CSV objects are parsed
	 * @param path the object, or the directory of the objects, of the topic
	 * @param fetchingConfig how the objects are downloaded
	 * @return a topic whose events give the objects under the path
	 */
	ACsvTopic<ICloudEntityPath<E>> createTopic(
			String topic, ICsvParserConfiguration configuration, ACloudPath<E, ?> path, CloudFetchingConfig fetchingConfig);
}
