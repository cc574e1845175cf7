package com.ixdaro.cloud.aws.api.s3.entity;

import com.ixdaro.cloud.aws.internal.AS3Entity;

import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.HeadObjectResponse;

/** An object stored in AWS S3. */
public class S3Entity extends AS3Entity {

  /**
   * Constructor.
   *
   * @param client the Java client used to interact with the S3 API
   * @param bucket the name of the S3 bucket
   * @param key the name of the S3 object
   * @param metadata the metadata of the S3 object
   */
  public S3Entity(final S3Client client, final String bucket, final String key, final HeadObjectResponse metadata) {
    // The metadata is handed in by the caller, so it describes the object as it was when that HEAD
    // request was made.
    super(client, bucket, key, metadata);
  }
}
