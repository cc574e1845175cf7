/*
 * Builds CSV topics over S3 objects: createTopic wraps a cloud path and a data provider factory
 * into a private topic class. The topic finds its objects by listing the path recursively and
 * dates each one by its last modified time. It asks the factory for the CSV data provider that
 * reads each object.
 */
package io.vallarel.loading.s3.private_.impl;

import com.ixdaro.cloud.aws.api.s3.entity.S3Entity;
import com.ixdaro.cloud.aws.api.source.csv.AwsCsvDataProviderFactory;
import com.ixdaro.cloud.common.api.CloudFetchingConfig;
import com.ixdaro.cloud.common.api.entity.ICloudEntityPath;
import com.ixdaro.cloud.common.api.source.csv.ICloudCsvDataProviderFactory;
import com.ixdaro.source.csv.api.ACsvTopic;
import com.ixdaro.source.csv.api.ICsvDataProvider;
import com.ixdaro.source.csv.api.ICsvParserConfiguration;
import com.ixdaro.vallarel.application.internal.loading.cloud.ACloudPath;
import com.ixdaro.vallarel.application.internal.loading.cloud.CloudCsvTopicFactory;

import java.util.Collection;
import java.util.Date;

/** Creates the CSV topics of S3 objects, whose data providers read the objects through S3 object channels. */
public class S3CloudCsvTopicFactory implements CloudCsvTopicFactory<S3Entity> {

  @Override
  public ACsvTopic<ICloudEntityPath<S3Entity>> createTopic(
      final String topic,
      final ICsvParserConfiguration configuration,
      final ACloudPath<S3Entity, ?> path,
      final CloudFetchingConfig fetchingConfig) {
    // Each topic gets its own data provider factory, built from the fetching configuration passed
    // in.
    return new S3CsvTopic(topic, configuration, path, AwsCsvDataProviderFactory.create(fetchingConfig));
  }

  /** Topic of the S3 objects under a path, reloaded on demand. */
  private static final class S3CsvTopic extends ACsvTopic<ICloudEntityPath<S3Entity>> {

    private final ACloudPath<S3Entity, ?> path;

    private final ICloudCsvDataProviderFactory<S3Entity> providers;

    /**
     * Silences the removal warnings raised by the calls in this constructor.
     */
    @SuppressWarnings("removal")
    private S3CsvTopic(
        final String topic,
        final ICsvParserConfiguration configuration,
        final ACloudPath<S3Entity, ?> path,
        final ICloudCsvDataProviderFactory<S3Entity> providers) {
      super(topic, configuration, 0);
      this.path = path;
      this.providers = providers;
    }

    @Override
    protected Collection<ICloudEntityPath<S3Entity>> initialState() {
      // The state is rebuilt from a fresh recursive listing on each call, and toList returns an
      // unmodifiable list.
      return path.listFilesRecursively().stream().map(ACloudPath::toEntityPath).toList();
    }

    @Override
    public long getLastModifiedTime(final ICloudEntityPath<S3Entity> object) {
      final Date lastModified = object.getLastModifiedTime();
      // An object with no known modification time gets 0, the epoch, so it sorts as older than any
      // dated object.
      return lastModified == null ? 0 : lastModified.getTime();
    }

    @Override
    protected ICsvDataProvider<ICloudEntityPath<S3Entity>> createCsvDataProvider(
        final ICloudEntityPath<S3Entity> object, final ResourceStatus status) {
      return providers.createDataProvider(object, status);
    }
  }
}
