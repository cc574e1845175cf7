package com.ixdaro.cloud.aws.api.source.csv;

import com.ixdaro.cloud.aws.api.s3.entity.S3Entity;
import com.ixdaro.cloud.aws.internal.S3ObjectChannel;
import com.ixdaro.cloud.common.api.CloudFetchingConfig;
import com.ixdaro.cloud.common.api.source.csv.ICloudCsvDataProviderFactory;
import com.ixdaro.cloud.common.private_.source.csv.impl.CloudCsvDataProviderFactory;

/**
 * Creates {@link ICloudCsvDataProviderFactory} for use in the cloud with a S3Client object.
 */
public final class AwsCsvDataProviderFactory {

  /**
   * No instances; use create.
   */
  private AwsCsvDataProviderFactory() {
  }

  /**
   * Creates an {@link ICloudCsvDataProviderFactory} for use in the cloud.
   *
   * @param config The configuration values to apply to remote resources fetching.
   * @return An {@link ICloudCsvDataProviderFactory}.
   */
  public static ICloudCsvDataProviderFactory<S3Entity> create(final CloudFetchingConfig config) {
    // Only the channel class is handed over with the config, so every provider from this factory
    // reads objects through S3ObjectChannel.
    return new CloudCsvDataProviderFactory<>(S3ObjectChannel.class, config);
  }

}
