package com.ixdaro.cloud.aws.api.s3.entity;

import com.ixdaro.cloud.aws.internal.AS3Entity;

import java.io.InputStream;

import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.HeadObjectResponse;

/** A range of bytes of an object stored in AWS S3. */
public class S3EntityWithRange extends AS3Entity {

  /** The first byte of the range. */
  private final long start;

  /** The last byte of the range, included. */
  private final long end;

  /**
   * Constructor.
   *
   * @param client the Java client used to interact with the S3 API
   * @param bucket the name of the S3 bucket
   * @param key the name of the S3 object
   * @param metadata the metadata of the S3 object
   * @param start the first byte of the range
   * @param end the last byte of the range, included
   */
  public S3EntityWithRange(
      final S3Client client,
      final String bucket,
      final String key,
      final HeadObjectResponse metadata,
      final long start,
      final long end) {
    super(client, bucket, key, metadata);
    this.start = start;
    this.end = end;
  }

  /** @return the bytes of the range */
  public InputStream getInputStream() {
    // The HTTP range is inclusive at both ends, so end is the last byte wanted: start 0 and end 99
    // request 100 bytes.
    return getClient().getObject(
        GetObjectRequest.builder().bucket(bucket).key(key).range("bytes=" + start + "-" + end).build());
  }
}
