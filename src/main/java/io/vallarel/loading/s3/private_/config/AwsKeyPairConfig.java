package io.vallarel.loading.s3.private_.config;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Map;

import software.amazon.awssdk.regions.Region;

/**
 * Encryption of the S3 objects with an RSA key pair:
 * {@code {"region": ..., "publicKey": base64 X.509, "privateKey": base64 PKCS #8}}.
 */
public final class AwsKeyPairConfig extends AwsConfig {

  /** The public key. */
  public final PublicKey deserializedPublicKey;

  /** The private key. */
  public final PrivateKey deserializedPrivateKey;

  private AwsKeyPairConfig(final Region region, final PublicKey publicKey, final PrivateKey privateKey) {
    super(region);
    this.deserializedPublicKey = publicKey;
    this.deserializedPrivateKey = privateKey;
  }

  /**
   * @param config the configuration map
   * @return the key pair configuration of the map
   * @throws IllegalArgumentException if the map is not a key pair configuration
   */
  public static AwsKeyPairConfig deserializeConfig(final Map<String, Object> config) {
    // The basic Base64 decoder rejects values containing line breaks. Missing keys, bad Base64 and
    // invalid key specs all end as IllegalArgumentException, which AwsPlugin takes to mean "not a
    // key pair config".
    try {
      final KeyFactory keys = KeyFactory.getInstance("RSA");
      return new AwsKeyPairConfig(
          Region.of(get(config, "region")),
          keys.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(get(config, "publicKey")))),
          keys.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(get(config, "privateKey")))));
    } catch (final GeneralSecurityException e) {
      // GeneralSecurityException covers both an unavailable RSA algorithm and malformed key specs.
      throw new IllegalArgumentException("Invalid RSA key pair", e);
    }
  }
}
