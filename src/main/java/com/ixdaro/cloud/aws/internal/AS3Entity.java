package com.ixdaro.cloud.aws.internal;

import com.ixdaro.cloud.aws.private_.StorageUtil;
import com.ixdaro.cloud.common.api.entity.ICloudEntity;

import java.util.Date;

import lombok.Getter;

import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.DeleteObjectRequest;
import software.amazon.awssdk.services.s3.model.HeadObjectResponse;

/**
 * Abstract class for the entities stored in AWS S3.
 */
public abstract class AS3Entity implements ICloudEntity {

  /**
   * The Java client used to interact with the S3 API.
   */
  @Getter
  private final S3Client client;
  /**
   * The name of the S3 bucket that holds this entity.
   */
  protected final String bucket;
  /**
   * The name of the S3 object.
   */
  protected final String key;
  /**
   * The metadata of the S3 object.
   */
  private final HeadObjectResponse metadata;

  /**
   * Constructor.
   *
   * @param client   the Java client used to interact with the S3 API
   * @param bucket   the name of the S3 bucket
   * @param key      the name of the S3 object
   * @param metadata the metadata of the S3 object
   */
  protected AS3Entity(
          S3Client client,
          String bucket,
          String key,
          HeadObjectResponse metadata
  ) {
    // The metadata is kept as given and never refreshed. Length and modification date reflect the
    // head response held at construction.
    this.client = client;
    this.bucket = bucket;
    this.key = key;
    this.metadata = metadata;
  }

  @Override
  public String getName() {
    return key;
  }

  @Override
  public String getBucket() {
    return bucket;
  }

  @Override
  public long getLength() {
    // Logical length comes from StorageUtil and may differ from the stored byte count in
    // getLengthOnStorage.
    return StorageUtil.getLength(metadata);
  }

  @Override
  public long getLengthOnStorage() {
    return metadata.contentLength();
  }

  @Override
  public Date getLastModified() {
    return Date.from(metadata.lastModified());
  }

  @Override
  public void delete() {
    final DeleteObjectRequest request =
            DeleteObjectRequest.builder().bucket(bucket).key(key).build();
    // Deletes only this bucket and key. Nothing here checks that the object exists first.
    client.deleteObject(request);
  }

  @Override
  public String toString() {
    // Built from the getters, so a subclass that overrides them changes this text.
    return getClass().getSimpleName() + " [name=" + getName() + ", bucket=" + getBucket() + "]";
  }

}
