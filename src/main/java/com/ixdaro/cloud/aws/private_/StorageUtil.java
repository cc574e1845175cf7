package com.ixdaro.cloud.aws.private_;

import software.amazon.awssdk.services.s3.model.HeadObjectResponse;

/** Helpers on the metadata of S3 objects. */
public final class StorageUtil {

  /**
   * End of the user metadata key holding the length of the content before encryption: the S3 entity
   * paths write {@code x-amz-meta-unencrypted-content-length}, the encryption clients
   * {@code x-amz-unencrypted-content-length}, and some servers strip the prefixes.
   */
  private static final String UNENCRYPTED_LENGTH = "unencrypted-content-length";

  /** The metadata keys of the content encryption algorithm and of its tag length in bits, written by the encryption clients. */
  private static final String CONTENT_ENCRYPTION_ALGORITHM = "x-amz-cek-alg";

  private static final String TAG_LENGTH = "x-amz-tag-len";

  private StorageUtil() {}

  /**
   * @param metadata the metadata of an object
   * @return the length of the content once decrypted, as the metadata records it, else the length of the object
   *     less the tag of its AES/GCM encryption if any
   */
  public static long getLength(final HeadObjectResponse metadata) {
    // The first key with the suffix wins, whatever prefix it has. Otherwise, with AES/GCM, the tag
    // length in bits is divided by 8: 1040 stored bytes with a 128-bit tag give 1024. A missing
    // tag length or a non-numeric value throws NumberFormatException.
    return metadata.metadata().entrySet().stream()
        .filter(entry -> entry.getKey().endsWith(UNENCRYPTED_LENGTH))
        .map(entry -> Long.parseLong(entry.getValue()))
        .findFirst()
        .orElseGet(() -> "AES/GCM/NoPadding".equals(metadata.metadata().get(CONTENT_ENCRYPTION_ALGORITHM))
            ? metadata.contentLength() - Long.parseLong(metadata.metadata().get(TAG_LENGTH)) / Byte.SIZE
            : metadata.contentLength());
  }
}
