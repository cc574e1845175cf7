package com.ixdaro.cloud.aws.api.s3.entity;

import com.ixdaro.cloud.common.api.entity.ICloudEntityPath;

/** The path of an object in AWS S3. */
public interface IS3EntityPath extends ICloudEntityPath<S3Entity> {

  /**
   * @param start the first byte of the range
   * @param length the number of bytes of the range
   * @return the range of bytes of the object
   */
  S3EntityWithRange toEntityWithRange(long start, long length);
}
