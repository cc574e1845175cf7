package io.vallarel.loading.s3.private_.impl;

import com.ixdaro.cloud.aws.api.s3.entity.S3Entity;
import com.ixdaro.cloud.aws.api.s3.entity.impl.S3CloudDirectory;
import com.ixdaro.cloud.aws.api.s3.entity.impl.S3EntityPath;
import com.ixdaro.cloud.aws.internal.S3ObjectChannel;
import com.ixdaro.cloud.common.api.CloudFetchingConfig;
import com.ixdaro.cloud.common.api.entity.ICloudDirectory;
import com.ixdaro.cloud.common.api.entity.ICloudEntityPath;
import com.ixdaro.cloud.common.internal.fetch.impl.AConcurrentlyFetchingChannel;
import com.ixdaro.tech.concurrency.internal.ILazyInitializer;
import com.ixdaro.tech.concurrency.internal.ThreadSafeLazyInitializer;
import com.ixdaro.vallarel.application.internal.loading.cloud.ACloudPath;
import com.ixdaro.vallarel.application.private_.util.files.FilesUtil;

import io.vallarel.loading.s3.internal.AwsPlugin;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import software.amazon.awssdk.services.s3.S3Client;

/** The path of an S3 object, or of the objects under a prefix: {@code s3://[accessKey[:secretKey]@]bucket/key}. */
public final class S3Path extends ACloudPath<S3Entity, S3Client> {

  /** An S3 path, with optional credentials. */
  public static final Pattern PATH_PATTERN = Pattern.compile(
      "s3a?://(?:(?<accessKey>[^:@/]+)(?::(?<secretKey>[^@/]+))?@)?(?<bucket>[^/]+)(?:/(?<key>.*))?");

  private final String bucket;

  /** The key of the object, or the prefix of the directory. */
  private final String key;

  /** The glob of the objects under the prefix, {@code null} for all. */
  private final String glob;

  private final ILazyInitializer<S3Client> client;

  private S3Path(final String bucket, final String key, final String glob, final ILazyInitializer<S3Client> client) {
    // The display path holds only bucket and key, so credentials from the path never show in it.
    // With key "data" and glob "*.csv", the regex is the quoted "data/" followed by the glob's
    // regex, and it is matched against whole object names.
    super("s3://" + bucket + "/" + key, glob == null ? null : Pattern.compile(Pattern.quote(prefix(key)) + FilesUtil.globToRegex(glob)));
    this.bucket = bucket;
    this.key = key;
    this.glob = glob;
    this.client = client;
  }

  /**
   * @param fullPath the path, matched by {@link #PATH_PATTERN}
   * @param matcher the match of the path
   * @param lazyClient creates the client, on first use
   * @param pattern the glob of the objects under the path, {@code null} for all
   * @return the S3 path
   */
  public static S3Path parsePath(final String fullPath, final Matcher matcher, final Supplier<S3Client> lazyClient, final String pattern) {
    final String key = matcher.group("key");
    return new S3Path(matcher.group("bucket"), key == null ? "" : key, pattern, new ThreadSafeLazyInitializer<>(lazyClient));
  }

  /** The prefix of the objects of a directory key. */
  private static String prefix(final String key) {
    // "a" gives "a/", while "a/" and "" stay as they are.
    return key.isEmpty() || key.endsWith("/") ? key : key + "/";
  }

  @Override
  public boolean isDirectory() {
    // The cheap checks come first, so S3 is called, and the client created, only for a plain key.
    // A key with no object counts as a directory, so its objects under "key/" are listed.
    return glob != null || prefix(key).equals(key) || !toEntityPath().exists();
  }

  @Override
  public ICloudDirectory<S3Entity> toCloudDirectory() {
    // Always the prefix form, so a directory key without a trailing slash lists only objects under
    // "key/".
    return new S3CloudDirectory(client.get(), bucket, prefix(key));
  }

  @Override
  public ICloudEntityPath<S3Entity> toEntityPath() {
    return new S3EntityPath(client.get(), bucket, key);
  }

  @Override
  public String getPluginKey() {
    return AwsPlugin.PLUGIN_KEY;
  }

  /** @return the non-empty objects under this path that match its glob, except the {@code .crc} ones */
  @Override
  public Collection<S3Path> listFilesRecursively() {
    // A single object is returned as is, so the .crc and zero-length filters apply only under
    // directories.
    if (!isDirectory()) {
      return List.of(this);
    }
    // The listing is recursive; zero-length objects and .crc objects never become paths.
    return toCloudDirectory().listEntities(true).stream()
        .filter(entity -> (regexPattern == null || regexPattern.matcher(entity.getName()).matches())
            && !entity.getName().endsWith(".crc") && entity.getLength() > 0)
        .map(entity -> new S3Path(bucket, entity.getName(), null, client))
        .toList();
  }

  @Override
  public AConcurrentlyFetchingChannel<S3Entity> toFetchingChannel(final CloudFetchingConfig config, final ExecutorService executorService) {
    // Each call opens a new channel on the object.
    return new S3ObjectChannel(toEntityPath(), config, executorService);
  }
}
