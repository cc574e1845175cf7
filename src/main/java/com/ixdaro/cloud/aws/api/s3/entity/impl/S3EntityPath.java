/*
 * Addresses one object key in a bucket and runs object-level operations through an S3Client.
 * Existence and metadata checks use HEAD requests; the class also deletes, uploads from a file, a
 * byte array or a stream, opens an S3OutputStream for writing, and starts server-side copies in
 * the background. Every upload first calls BucketUtil.ensureBucketExists, then sends a PUT and
 * wraps any S3Exception in IxdaRoRuntimeException. The metadata getters check exists() first and
 * return null or -1 for a missing key, whereas doGetEntity throws NoSuchElementException.
 * toEntityWithRange turns this path into a byte-range view, which S3ObjectChannel reads.
 */
package com.ixdaro.cloud.aws.api.s3.entity.impl;

import com.ixdaro.cloud.aws.api.s3.entity.IS3EntityPath;
import com.ixdaro.cloud.aws.api.s3.entity.S3Entity;
import com.ixdaro.cloud.aws.api.s3.entity.S3EntityWithRange;
import com.ixdaro.cloud.aws.private_.BucketUtil;
import com.ixdaro.cloud.aws.private_.S3OutputStream;
import com.ixdaro.cloud.aws.private_.StorageUtil;
import com.ixdaro.cloud.common.api.entity.ICloudEntityPath;
import com.ixdaro.cloud.common.api.entity.impl.AEntityPath;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Date;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ForkJoinPool;

import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.CopyObjectRequest;
import software.amazon.awssdk.services.s3.model.DeleteObjectRequest;
import software.amazon.awssdk.services.s3.model.HeadObjectRequest;
import software.amazon.awssdk.services.s3.model.HeadObjectResponse;
import software.amazon.awssdk.services.s3.model.NoSuchKeyException;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;
import software.amazon.awssdk.services.s3.model.S3Exception;
import software.amazon.encryption.s3.S3EncryptionClient;

/**
 * The path of an object in AWS S3.
 */
public final class S3EntityPath extends AEntityPath<S3Entity> implements IS3EntityPath {

  /**
   * The same client is used for every request here and is handed to each entity, range view,
   * output stream and copy result created by this class.
   */
  private final S3Client client;

  /**
   * Constructor.
   *
   * @param client the interface used to interact with S3
   * @param bucket the name of the bucket
   * @param name   the name of the object
   */
  public S3EntityPath(S3Client client, String bucket, String name) {
    super(name, bucket);
    this.client = client;
  }

  @Override
  public boolean exists() {
    try {
      // Only NoSuchKeyException counts as absent; any other exception from the HEAD request
      // propagates to the caller.
      getHeadObject(client, bucket, name);
    } catch (NoSuchKeyException e) {
      //No object
      return false;
    }
    return true;
  }

  @Override
  public void delete() {
    final DeleteObjectRequest request = DeleteObjectRequest.builder()
                                                           .bucket(bucket)
                                                           .key(name)
                                                           .build();
    client.deleteObject(request);
  }

  @Override
  protected S3Entity doGetEntity() {
    if (exists()) {
      // After the existence check, a second HEAD request fetches the metadata, and the S3Entity is
      // built from that response.
      return new S3Entity(client, bucket, name, getHeadObject(client, bucket, name));
    } else {
      throw new NoSuchElementException(
              "The object does not exist on the remote storage: " + name);
    }
  }

  @Override
  public S3EntityWithRange toEntityWithRange(long start, long length) {
    // The end is inclusive: start 100 and length 50 give end 149, covering bytes 100 through 149.
    // No existence check comes first, so a missing key surfaces as whatever headObject throws.
    final long end = start + length - 1;
    return new S3EntityWithRange(client, bucket, name, getHeadObject(client, bucket, name), start, end);
  }

  @Override
  public void upload(Path path) {
    // This runs before every upload variant, and the PUT is sent only if it returns normally.
    BucketUtil.ensureBucketExists(client, bucket);
    final PutObjectRequest request = PutObjectRequest.builder()
                                                     .bucket(bucket)
                                                     .key(name)
                                                     .build();
    try {
      // Only S3Exception is wrapped; other exceptions, such as a failure to read the file,
      // propagate unchanged.
      client.putObject(request, RequestBody.fromFile(path));
    } catch (S3Exception e) {
      throw new IxdaRoRuntimeException("Issue while uploading data to " + name, e);
    }
  }

  @Override
  public void upload(byte[] content) {
    BucketUtil.ensureBucketExists(client, bucket);
    final PutObjectRequest.Builder builder = PutObjectRequest.builder().bucket(bucket).key(name);
    // Records the unencrypted content length in the metadata for the encryption client
    if ( client instanceof S3EncryptionClient ) {
      // This metadata is set only for the encryption client, so a plain client stores the bytes
      // with no user metadata; a 10-byte array records "10".
      builder.metadata(Map.of("x-amz-meta-unencrypted-content-length", String.valueOf(content.length)));
    }
    final PutObjectRequest request = builder.build();
    try {
      client.putObject(request, RequestBody.fromBytes(content));
    } catch (S3Exception e) {
      throw new IxdaRoRuntimeException("Issue while uploading data to " + name, e);
    }
  }

  @Override
  public void upload(InputStream input, long contentLength) {
    // A negative length means the size is unknown, and RequestBody.fromInputStream needs the exact
    // byte count up front, so such streams are refused before the bucket is touched.
    if (contentLength < 0) {
      throw new UnsupportedOperationException("The content length must be known");
    }
    BucketUtil.ensureBucketExists(client, bucket);
    // Unlike the byte-array upload, this variant records the unencrypted-length metadata whatever
    // the client type.
    final PutObjectRequest request = PutObjectRequest.builder()
                                                     .bucket(bucket)
                                                     .key(name)
                                                     .metadata(Map.of("x-amz-meta-unencrypted-content-length", String.valueOf(contentLength)))
                                                     .build();
    try {
      client.putObject(request, RequestBody.fromInputStream(input, contentLength));
    } catch (S3Exception e) {
      throw new IxdaRoRuntimeException("Issue while uploading data to " + name, e);
    }
  }

  @Override
  public OutputStream getOutputStream() {
    // Each call returns a new stream bound to this bucket and key.
    return new S3OutputStream(client, bucket, name);
  }

  @Override
  public CompletableFuture<ICloudEntityPath<S3Entity>> copyFrom(S3Entity source) {
    // The future is returned at once and is completed from a common ForkJoinPool thread when the
    // copy request finishes.
    final CompletableFuture<ICloudEntityPath<S3Entity>> s3CopiedObject = new CompletableFuture<>();

    ForkJoinPool.commonPool().submit(
        () -> {
          final CopyObjectRequest request = CopyObjectRequest.builder()
                                                             .sourceBucket(source.getBucket())
                                                             .sourceKey(source.getName())
                                                             .destinationBucket(bucket)
                                                             .destinationKey(name)
                                                             .build();
          try {
            // This is a server-side copy from the source's bucket and key to this path's bucket
            // and key, so the object's data does not pass through this JVM.
            client.copyObject(request);
            // The future completes with a new path for the destination, not with this instance.
            final S3EntityPath copiedObject = new S3EntityPath(client, bucket, name);
            s3CopiedObject.complete(copiedObject);
          } catch (RuntimeException e) {
            // Any RuntimeException, including S3 errors, fails the future with a wrapper that
            // names the source key. Callers therefore see the error through join or get, not as an
            // exception thrown by copyFrom.
            s3CopiedObject.completeExceptionally(
                    new IxdaRoRuntimeException(
                            String.format("Cannot perform copy on %s", source.getName()),
                            e
                    )
            );
          }
        }
    );
    return s3CopiedObject;
  }

  @Override
  public Date getLastModifiedTime() {
    if (exists()) {
      // Each call sends two HEAD requests, one in exists() and one here, and a missing object
      // yields null rather than an exception.
      return Date.from(getHeadObject(client, bucket, name).lastModified());
    } else {
      return null;
    }
  }

  @Override
  public long getLength() {
    if (exists()) {
      // StorageUtil derives the length from the HEAD response instead of using contentLength
      // directly, and -1 marks a missing key.
      return StorageUtil.getLength(getHeadObject(client, bucket, name));
    } else {
      return -1;
    }
  }

  /**
   * All HEAD-based checks share this helper. A missing key raises NoSuchKeyException, which only
   * exists() catches.
   */
  private static HeadObjectResponse getHeadObject(S3Client client, String bucket, String key) {
    final var request = HeadObjectRequest.builder().bucket(bucket).key(key).build();
    return client.headObject(request);
  }

}
