package com.ixdaro.cloud.aws.private_;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;

/** Stream whose content is uploaded to an S3 object when it is closed. */
public class S3OutputStream extends ByteArrayOutputStream {

  private final S3Client client;
  private final String bucket;
  private final String key;
  /**
   * Guards against a second upload when close is called more than once.
   */
  private boolean closed;

  /**
   * @param client the interface used to interact with S3
   * @param bucket the name of the bucket
   * @param key the name of the object
   */
  public S3OutputStream(final S3Client client, final String bucket, final String key) {
    this.client = client;
    this.bucket = bucket;
    this.key = key;
  }

  @Override
  public synchronized void close() throws IOException {
    if (!closed) {
      // Set before the put, so a failed upload is not retried by a later close. An empty stream
      // uploads an empty object.
      closed = true;
      client.putObject(PutObjectRequest.builder().bucket(bucket).key(key).build(), RequestBody.fromBytes(toByteArray()));
    }
  }
}
