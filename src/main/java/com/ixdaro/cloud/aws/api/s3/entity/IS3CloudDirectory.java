package com.ixdaro.cloud.aws.api.s3.entity;

import com.ixdaro.cloud.common.api.entity.ICloudDirectory;

/** A directory (bucket and prefix) in AWS S3. */
public interface IS3CloudDirectory extends ICloudDirectory<S3Entity> {

  /** @return the name of the bucket */
  String getBucket();
}
