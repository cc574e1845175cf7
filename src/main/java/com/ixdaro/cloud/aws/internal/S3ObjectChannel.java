/*
 * Supplies the S3-specific download step for the parent concurrent fetching channel. The parent
 * calls createTask with an offset and length, and each task reads that byte range of the object
 * into a ByteBuffer supplied by the caller. The range is requested through toEntityWithRange on
 * the channel's path, so that path must be an IS3EntityPath or the cast fails.
 */
package com.ixdaro.cloud.aws.internal;

import com.ixdaro.cloud.aws.api.s3.entity.IS3EntityPath;
import com.ixdaro.cloud.aws.api.s3.entity.S3Entity;
import com.ixdaro.cloud.aws.api.s3.entity.S3EntityWithRange;
import com.ixdaro.cloud.common.api.CloudFetchingConfig;
import com.ixdaro.cloud.common.api.entity.ICloudEntityPath;
import com.ixdaro.cloud.common.internal.fetch.impl.AConcurrentlyFetchingChannel;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;

/**
 * The fetching channel used to read S3 objects.
 */
public class S3ObjectChannel extends AConcurrentlyFetchingChannel<S3Entity> {

  /**
   * Constructor.
   *
   * @param path the S3 object
   * @param config the configuration for fetching data
   * @param executorService the executor service
   */
  public S3ObjectChannel(
          final ICloudEntityPath<S3Entity> path,
          final CloudFetchingConfig config,
          final ExecutorService executorService) {
    super(path, config, executorService);
  }

  @Override
  protected AwsDownloadTask createTask(final long offset, final int length) {
    // The task class is an inner, non-static class so that it can read the enclosing channel's
    // path.
    return new AwsDownloadTask(offset, length);
  }

  protected class AwsDownloadTask extends ADownloadTask {

    /**
     * InputStream.read returns -1 at the end of the stream.
     */
    private static final int END_OF_STREAM = -1;

    public AwsDownloadTask(final long offset, final int length) {
      super(offset, length);
    }

    @Override
    public void download(final ByteBuffer dst) {
      // The cast is done on each download, and a path of another type throws ClassCastException,
      // which the handler below wraps.
      final IS3EntityPath s3Path = (IS3EntityPath) path;
      final S3EntityWithRange entity = s3Path.toEntityWithRange(offset, length);
      try (final InputStream stream = entity.getInputStream()) {
        // Supposes hasArray is true.
        final byte[] buffer = dst.array();
        // dst.array() throws for buffers without an accessible array. Reads write straight into
        // that array, so the buffer's position does not move until it is set explicitly below.
        final int capacity = dst.capacity();
        int read = 0;
        int oldPos = dst.position();
        int pos = oldPos;
        // This rejects a range that would overflow the buffer: with position 900, length 200 and
        // capacity 1024, 900 + 200 = 1100 exceeds 1024.
        if (pos + length > capacity) {
          throw new IllegalStateException(pos + " " + length + " " + capacity);
        }
        // The loop fills up to capacity, not just up to length, and stops at end of stream, so
        // only the ranged stream limits the read to length bytes.
        while ((capacity - pos) > 0 && (read = stream.read(buffer, pos, capacity - pos)) != END_OF_STREAM) {
          pos += read;
        }
        dst.position(pos);
        // With position 0 and length 512, pos must end at 512. A short stream leaves pos lower and
        // triggers this error, whose read value is the last read result, normally -1.
        if (length != (pos - oldPos)) {
          throw new IllegalStateException(
                  "Issue while downloading "
                          + label
                          + ": read= "
                          + read
                          + " , expected= "
                          + length);
        }
      } catch (final Exception e) {
        // Every failure, including the size checks above, is rethrown with this task's offset and
        // length.
        throw new IxdaRoRuntimeException("offset=" + offset + " length=" + length, e);
      }
    }
  }

}
