package io.vallarel.loading.s3.private_.config;

import java.util.Map;

import software.amazon.awssdk.regions.Region;

/** Encryption of the S3 objects with data keys of an AWS KMS key: {@code {"region": ..., "keyId": ...}}. */
public final class AwsKmsConfig extends AwsConfig {

  /** The id of the KMS key. */
  public final String keyId;

  /**
   * Private, so every instance comes from a configuration map through deserializeConfig.
   */
  private AwsKmsConfig(final Region region, final String keyId) {
    super(region);
    this.keyId = keyId;
  }

  /**
   * @param config the configuration map
   * @return the KMS configuration of the map
   * @throws IllegalArgumentException if the map is not a KMS configuration
   */
  public static AwsKmsConfig deserializeConfig(final Map<String, Object> config) {
    // Both entries come from the same map; the map counts as a KMS configuration only when it
    // holds a region and a key id.
    return new AwsKmsConfig(Region.of(get(config, "region")), get(config, "keyId"));
  }
}
