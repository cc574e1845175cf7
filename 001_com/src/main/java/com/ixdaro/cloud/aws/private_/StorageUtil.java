package com.ixdaro.cloud.aws.private_;

import java.util.Map;

import software.amazon.awssdk.services.s3.model.HeadObjectResponse;

/** Helpers on the metadata of S3 objects. */
public final class StorageUtil {

  /** User metadata holding the length of the content before encryption, as written by the S3 entity paths. */
  private static final String UNENCRYPTED_LENGTH = "x-amz-meta-unencrypted-content-length";

  /** User metadata holding the length of the content before encryption, as written by the encryption clients. */
  private static final String ENCRYPTION_CLIENT_UNENCRYPTED_LENGTH = "x-amz-unencrypted-content-length";

  private StorageUtil() {}

  /**
   * @param metadata the metadata of an object
   * @return the length of the content once decrypted, as the metadata records it, else the length of the object
   */
  public static long getLength(final HeadObjectResponse metadata) {
    final Map<String, String> userMetadata = metadata.metadata();
    final String length = userMetadata.getOrDefault(UNENCRYPTED_LENGTH, userMetadata.get(ENCRYPTION_CLIENT_UNENCRYPTED_LENGTH));
    return length != null ? Long.parseLong(length) : metadata.contentLength();
  }
}
