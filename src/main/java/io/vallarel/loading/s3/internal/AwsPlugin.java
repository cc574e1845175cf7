/*
 * Plugs S3 into the cloud loading layer: paths matching the S3 path pattern become S3Path objects,
 * and Parquet files are parsed through S3 object channels. parsePath takes credentials from the
 * path itself, or from a shared provider chain when it holds no access key. It hands S3Path a
 * supplier that deserializes the encryption config and builds the client only when called.
 * createClient builds an encryption client for a KMS or key pair config and a plain cross-region
 * client otherwise. install and uninstall add this instance to DataTablesRegistry and remove it by
 * key.
 */
package io.vallarel.loading.s3.internal;

import com.ixdaro.cloud.aws.api.s3.entity.S3Entity;
import com.ixdaro.cloud.aws.internal.S3ObjectChannel;
import com.ixdaro.cloud.common.api.CloudFetchingConfig;
import com.ixdaro.cloud.common.api.entity.ICloudEntityChannelFactory;
import com.ixdaro.source.parquet.api.IStoreToParquetMapping;
import com.ixdaro.source.parquet.api.parsers.IParquetFieldParsers;
import com.ixdaro.source.parquet.internal.impl.ParquetParser;
import com.ixdaro.tech.concurrency.internal.ILazyInitializer;
import com.ixdaro.tech.concurrency.internal.ThreadSafeLazyInitializer;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.vallarel.application.internal.loading.cloud.ACloudPath;
import com.ixdaro.vallarel.application.internal.loading.cloud.CloudCsvTopicFactory;
import com.ixdaro.vallarel.application.internal.loading.cloud.CloudPlugin;
import com.ixdaro.vallarel.application.internal.plugins.Plugin;
import com.ixdaro.vallarel.application.private_.loading.DataTablesRegistry;
import com.ixdaro.vallarel.loading.parquet.internal.cloud.CloudParquetHelper;

import io.vallarel.loading.s3.private_.config.AwsConfig;
import io.vallarel.loading.s3.private_.config.AwsKeyPairConfig;
import io.vallarel.loading.s3.private_.config.AwsKmsConfig;
import io.vallarel.loading.s3.private_.impl.S3CloudCsvTopicFactory;
import io.vallarel.loading.s3.private_.impl.S3CredentialsProviderChain;
import io.vallarel.loading.s3.private_.impl.S3Path;

import java.security.KeyPair;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.regex.Matcher;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3AsyncClient;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.encryption.s3.S3EncryptionClient;

public final class AwsPlugin implements CloudPlugin<S3Entity, S3Client> {

  /** The AWS plugin name. */
  private static final String NAME = "Amazon Web Services";

  /**
   * Key used both to look the instance up in getInstance and to unregister it in uninstall.
   */
  public static final String PLUGIN_KEY = "AWS";

  /** An initializer used to cache the creation of an {@link AwsCredentialsProvider}. */
  private static final ILazyInitializer<S3CredentialsProviderChain> credentialsProviderCache =
          new ThreadSafeLazyInitializer<>(S3CredentialsProviderChain::new);

  /**
   * If Plugin.get returns an object of another type under this key, the cast throws
   * ClassCastException before anything is registered.
   */
  public static void init() {
    AwsPlugin.getInstance().install();
  }

  public static AwsPlugin getInstance() {
    return (AwsPlugin) Plugin.get(AwsPlugin.PLUGIN_KEY);
  }

  @Override
  public void install() {
    DataTablesRegistry.registerCloudPlugin(this);
  }

  @Override
  public void uninstall() {
    DataTablesRegistry.unregisterCloudPlugin(this.key());
  }

  @Override
  public CloudCsvTopicFactory<S3Entity> createCsvTopicFactory() {
    return new S3CloudCsvTopicFactory();
  }

  @Override
  public Optional<S3Path> parsePath(final String fullPath, final String pattern, final Map<String, Object> config) {
    final var pathMatcher = S3Path.PATH_PATTERN.matcher(fullPath);
    // matches() needs the whole path to fit the pattern, so a path only partly fitting yields an
    // empty result rather than a failure.
    if (!pathMatcher.matches()) {
      return Optional.empty();
    }

    // Credentials are built now, so an access key without a secret key fails at parse time, while
    // config deserialization and client creation wait until S3Path calls the supplier.
    final var credentialsProvider = createCredentialsProvider(pathMatcher);
    return Optional.of(S3Path
            .parsePath(fullPath, pathMatcher, () -> this.createClient(deserializeConfig(config), credentialsProvider), pattern));
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public String key() {
    return PLUGIN_KEY;
  }

  /**
   * Synchronized on the plugin instance. An empty config, or an AwsConfig that is neither the KMS
   * nor the key pair type, gets the plain client.
   */
  public synchronized S3Client createClient(final Optional<AwsConfig> awsConfig, final AwsCredentialsProvider credentialsProvider) {
    if (awsConfig.isPresent()) {
      if (awsConfig.get() instanceof AwsKmsConfig kmsConfig) {
        return createClient(kmsConfig, credentialsProvider);
      } else if (awsConfig.get() instanceof AwsKeyPairConfig keyPairConfig) {
        return createClient(keyPairConfig, credentialsProvider);
      }
    }

    return createClient(credentialsProvider);
  }

  private static S3Client createClient(
          final AwsKeyPairConfig awsConfig,
          final AwsCredentialsProvider credentialsProvider) {
    // Client-side decryption with an RSA key pair; the two legacy flags let the encryption client
    // also accept objects written with older unauthenticated and wrapping algorithms.
    return S3EncryptionClient.builder()
            .credentialsProvider(credentialsProvider)
            .region(awsConfig.region)
            .rsaKeyPair(new KeyPair(awsConfig.deserializedPublicKey, awsConfig.deserializedPrivateKey))
            .enableLegacyUnauthenticatedModes(true)
            .enableLegacyWrappingAlgorithms(true)
            .build();
  }

  private static S3Client createClient(
          final AwsKmsConfig awsConfig,
          final AwsCredentialsProvider credentialsProvider) {
    // Unlike the key pair variant, the KMS client wraps a sync and an async client built for the
    // same region and credentials.
    return S3EncryptionClient.builder()
            .credentialsProvider(credentialsProvider)
            .region(awsConfig.region)
            .kmsKeyId(awsConfig.keyId)
            .enableLegacyUnauthenticatedModes(true)
            .enableLegacyWrappingAlgorithms(true)
            .wrappedClient(createClient(awsConfig.region, credentialsProvider))
            .wrappedAsyncClient(createAsyncClient(awsConfig.region, credentialsProvider))
            .build();
  }

  private static S3Client createClient(final AwsCredentialsProvider credentialsProvider) {
    // No region is known here, so the client starts in us-east-1 and relies on cross-region access
    // to reach buckets held in other regions.
    return S3Client.builder()
            .region(Region.US_EAST_1)
            .crossRegionAccessEnabled(true)
            .credentialsProvider(credentialsProvider)
            .build();
  }

  private static S3Client createClient(final Region region, final AwsCredentialsProvider credentialsProvider) {
    return S3Client.builder()
            .credentialsProvider(credentialsProvider)
            .region(region)
            .build();
  }

  private static S3AsyncClient createAsyncClient(
          final Region region,
          final AwsCredentialsProvider credentialsProvider) {
    return S3AsyncClient.builder()
            .credentialsProvider(credentialsProvider)
            .region(region)
            .build();
  }

  private static AwsCredentialsProvider createCredentialsProvider(final Matcher s3Matcher) {
    // Example: a path with both accessKey and secretKey groups gets static credentials; one with
    // accessKey but no secretKey throws IllegalArgumentException; one with no accessKey shares the
    // single chain created lazily by credentialsProviderCache.
    final String accessKey = s3Matcher.group("accessKey");
    if (accessKey == null) {
      return credentialsProviderCache.get();
    }

    final String secretKey = s3Matcher.group("secretKey");
    if (secretKey == null) {
      throw new IllegalArgumentException("An access key has been provided without a secret key: " + accessKey);
    }

    return StaticCredentialsProvider.create(AwsBasicCredentials.create(accessKey, secretKey));
  }

  @Override
  public void visitPath(
          final ACloudPath<S3Entity, ?> cloudPath,
          final ParquetParser parser,
          final IParquetFieldParsers parsers,
          final IStoreToParquetMapping mapping) {
    // A new channel factory is built on every call, each using the shared cloud fetching config
    // and executor from CloudParquetHelper.
    final ICloudEntityChannelFactory<S3Entity> factory =
            createChannelFactory(CloudParquetHelper.getCloudConfig(), CloudParquetHelper.EXECUTOR_SERVICE);

    // A directory path is parsed as a whole directory of entities, and any other path as one
    // entity.
    if (cloudPath.isDirectory()) {
      parser.parse(cloudPath.toCloudDirectory(), factory, parsers, mapping);
    } else {
      parser.parse(cloudPath.toEntityPath(), factory, parsers, mapping);
    }
  }

  @Override
  public ICloudEntityChannelFactory<S3Entity> createChannelFactory(
          final CloudFetchingConfig config, final ExecutorService executorService) {
    // Every channel created by this factory shares the same fetching config and executor.
    return path -> new S3ObjectChannel(path, config, executorService);
  }

  private static Optional<AwsConfig> deserializeConfig(final Map<String, Object> serializedConfig) {
    // A null map means no client-side encryption, so the plain client is used.
    if (serializedConfig == null) {
      return Optional.empty();
    }

    try {
      // The KMS format is tried first; an IllegalArgumentException from it only means the map is
      // not in that format.
      return Optional.of(AwsKmsConfig.deserializeConfig(serializedConfig));
    } catch (final IllegalArgumentException e) {
      // Not a KMS config, try the key pair one
    }

    try {
      return Optional.of(AwsKeyPairConfig.deserializeConfig(serializedConfig));
    } catch (final IllegalArgumentException e) {
      // Neither format matched
    }

    // A non-null map fitting neither format fails here rather than falling back to the plain
    // client; since this runs inside the client supplier, the error shows up when the client is
    // built, not in parsePath.
    throw new IxdaRoRuntimeException("Fail to deserialize AWS client side encryption config, check the logs for more information.");
  }
}
