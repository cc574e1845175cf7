package io.vallarel.loading.s3.private_.impl;

import software.amazon.awssdk.auth.credentials.AwsCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;

/**
 * The credentials of the S3 paths that give none: those of the default chain of the SDK (system
 * properties, environment, profiles, container and instance roles).
 */
public class S3CredentialsProviderChain implements AwsCredentialsProvider {

  /**
   * Built once per instance, so every resolve goes through the same chain.
   */
  private final AwsCredentialsProvider defaultChain = DefaultCredentialsProvider.builder().build();

  @Override
  public AwsCredentials resolveCredentials() {
    // Throws when no source of the chain yields credentials.
    return defaultChain.resolveCredentials();
  }
}
