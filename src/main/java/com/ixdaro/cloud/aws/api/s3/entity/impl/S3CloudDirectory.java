/*
 * Represents a key prefix inside one S3 bucket as a directory. Child directories and object paths
 * are built with the same client and bucket. Listing passes the prefix to BucketUtil and wraps
 * each returned string: entity names become S3EntityPath objects and directory names become new
 * S3CloudDirectory instances. Equality combines the parent class's state with the bucket name, so
 * the same prefix in two buckets gives two distinct directories.
 */
package com.ixdaro.cloud.aws.api.s3.entity.impl;

import com.ixdaro.cloud.aws.api.s3.entity.IS3CloudDirectory;
import com.ixdaro.cloud.aws.api.s3.entity.IS3EntityPath;
import com.ixdaro.cloud.aws.api.s3.entity.S3Entity;
import com.ixdaro.cloud.aws.private_.BucketUtil;
import com.ixdaro.cloud.common.api.entity.ICloudDirectory;
import com.ixdaro.cloud.common.api.entity.ICloudEntityPath;
import com.ixdaro.cloud.common.api.entity.impl.ACloudDirectory;

import java.util.List;
import java.util.stream.Collectors;

import software.amazon.awssdk.services.s3.S3Client;

/**
 * An object storage directory in S3.
 */
public final class S3CloudDirectory extends ACloudDirectory<S3Entity> implements IS3CloudDirectory {

  private final S3Client client;
  private final String bucket;

  /**
   * Constructor.
   *
   * @param client the interface used to interact with S3
   * @param bucket the name of the bucket
   * @param prefix the directory prefix
   */
  public S3CloudDirectory(S3Client client, String bucket, String prefix) {
    super(prefix);
    this.client = client;
    this.bucket = bucket;
  }

  @Override
  public String getBucket() {
    return this.bucket;
  }

  @Override
  public void createIfNotExist() {
    // Only the client and bucket are passed, not the prefix, so this call works at bucket level
    // and cannot create anything specific to this prefix.
    BucketUtil.createBucket(client, bucket);
  }

  @Override
  public List<ICloudEntityPath<S3Entity>> listEntities(boolean recursive) {
    // The recursive flag is passed on unchanged, and each returned name becomes a path that shares
    // this directory's client and bucket.
    final var entities = BucketUtil.listEntities(client, bucket, prefix, recursive);
    return entities.stream()
        .map(entity -> new S3EntityPath(client, bucket, entity))
        .collect(Collectors.toList());
  }

  @Override
  public List<ICloudDirectory<S3Entity>> listDirectories() {
    final var dirs = BucketUtil.listDirectories(client, bucket, prefix);
    return dirs.stream()
        .map(dir -> new S3CloudDirectory(client, bucket, dir))
        .collect(Collectors.toList());
  }

  @Override
  public IS3CloudDirectory getSubDirectory(String name) {
    // The child's full prefix comes from the parent class's getSubDirectoryFullName, and the child
    // keeps this directory's client and bucket.
    return new S3CloudDirectory(client, bucket, getSubDirectoryFullName(name));
  }

  @Override
  public IS3EntityPath getEntity(String name) {
    return new S3EntityPath(client, bucket, getSubEntityFullName(name));
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = super.hashCode();
    // Mixing the bucket into the parent hash keeps hashCode consistent with equals, which also
    // compares the bucket.
    result = prime * result + bucket.hashCode();
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!super.equals(obj)) {
      return false;
    }
    // The exact class is compared rather than using instanceof, so another ACloudDirectory type
    // with the same prefix is never equal to this one.
    if (getClass() != obj.getClass()) {
      return false;
    }
    S3CloudDirectory other = (S3CloudDirectory) obj;
    return bucket.equals(other.bucket);
  }

  @Override
  public String toString() {
    StringBuilder b = new StringBuilder();
    b.append(this.getClass().getSimpleName());
    b.append(" [prefix=");
    b.append(this.prefix);
    b.append(", bucket=");
    b.append(this.bucket);
    b.append("]");
    return b.toString();
  }

}
