package io.vallarel.loading.s3.private_.config;

import java.util.Map;

import software.amazon.awssdk.regions.Region;

/** Client-side encryption configuration of the S3 objects. */
public abstract class AwsConfig {

  /** The region of the encryption keys. */
  public final Region region;

  protected AwsConfig(final Region region) {
    this.region = region;
  }

  /**
   * @param config the configuration map
   * @param key the key of a mandatory value
   * @return the value of the key
   * @throws IllegalArgumentException if the map has no value for the key
   */
  protected static String get(final Map<String, Object> config, final String key) {
    // A missing key and a key mapped to null are both rejected, and the message lists only the
    // keys present. Non-string values are returned through toString.
    final Object value = config.get(key);
    if (value == null) {
      throw new IllegalArgumentException("The encryption configuration has no " + key + ": " + config.keySet());
    }
    return value.toString();
  }
}
