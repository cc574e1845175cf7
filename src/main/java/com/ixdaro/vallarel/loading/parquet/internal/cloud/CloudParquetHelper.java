package com.ixdaro.vallarel.loading.parquet.internal.cloud;

import com.ixdaro.vallarel.application.internal.loading.cloud.ACloudPath;
import com.ixdaro.cloud.common.api.CloudFetchingConfig;
import com.ixdaro.cloud.common.internal.fetch.impl.AConcurrentlyFetchingChannel;
import com.ixdaro.source.parquet.internal.impl.ChannelInputStream;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.numalib.api.PlatformUtil;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import org.apache.parquet.hadoop.ParquetFileReader;

/** Helper class to manipulate cloud-relative Parquet paths. */
public class CloudParquetHelper {

  /** Executor service to be used for cloud fetching. */
  public static final ExecutorService EXECUTOR_SERVICE = Executors.newCachedThreadPool();

  /**
   * This class holds static members only and is never instantiated.
   */
  private CloudParquetHelper() {}

  /**
   * Return the files within the provided path, listed recursively.
   *
   * @param path a cloud path.
   */
  public static Stream<? extends ACloudPath<?, ?>> getParquetFiles(ACloudPath<?, ?> path) {
    return path.listFilesRecursively().stream();
  }

  /** Return a default cloud fetching configuration for Parquet file fetching. */
  public static CloudFetchingConfig getCloudConfig() {
    // Twice the processor count, with a floor of 2. For example, 4 processors give 8 download
    // threads.
    return CloudFetchingConfig.builder()
      .downloadThreadCount(Math.max(2, 2 * PlatformUtil.getProcessorCount()))
      .build();
  }

  /**
   * Return a {@link ParquetFileReader} object for the first Parquet file inside <code>path</code>.
   *
   * @param path relative path to the directory containing at least one Parquet file
   * @throws IxdaRoRuntimeException if the directory does not contain any valid Parquet file.
   */
  public static ParquetFileReader getFirstParquetFileReader(ACloudPath<?, ?> path) {
    // The file picked is the first in listing order, and nothing checks its format here. Only the
    // open below shows whether it reads as Parquet. An empty listing throws.
    final ACloudPath<?, ?> validPath =
        getParquetFiles(path)
            .findFirst()
            .orElseThrow(
                () ->
                    new IxdaRoRuntimeException(
                        "Could not find a valid parquet in path " + path + "."));
    // This always fetches on the shared class-wide pool, not on an executor supplied by the
    // caller.
    final AConcurrentlyFetchingChannel<?> channel =
        validPath.toFetchingChannel(getCloudConfig(), EXECUTOR_SERVICE);
    final ChannelInputStream stream = new ChannelInputStream(channel);
    try {
      // The caller owns the returned reader and must close it.
      return ParquetFileReader.open(stream);
    } catch (IOException e) {
      // The message names the requested path, not the file actually opened.
      throw new IxdaRoRuntimeException(
          "Cannot open Parquet file " + path.getPath() + ".", e);
    }
  }
}
