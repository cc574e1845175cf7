package io.vallarel.loading.s3.internal;

import static com.ixdaro.source.parquet.ParquetTestFiles.record;
import static com.ixdaro.source.parquet.ParquetTestFiles.schema;
import static com.ixdaro.source.parquet.ParquetTestFiles.write;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaro.cloud.aws.LocalS3;
import com.ixdaro.cloud.aws.api.s3.entity.S3Entity;
import com.ixdaro.cloud.aws.api.s3.entity.impl.S3EntityPath;
import com.ixdaro.cloud.aws.private_.BucketUtil;
import com.ixdaro.cloud.common.api.CloudFetchingConfig;
import com.ixdaro.cloud.common.api.entity.ICloudEntityPath;
import com.ixdaro.database.datastore.internal.impl.Datastore;
import com.ixdaro.source.csv.api.CsvParserConfiguration;
import com.ixdaro.source.csv.api.ICsvDataProvider;
import com.ixdaro.stubs.aws.LocalKms;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.vallarel.application.internal.DataManager;
import com.ixdaro.vallarel.application.internal.loading.impl.LoadingParams;
import com.ixdaro.vallarel.application.internal.plugins.Plugin;
import com.ixdaro.vallarel.application.private_.loading.DataTablesRegistry;
import com.ixdaro.vallarel.loading.parquet.internal.ParquetSourcePlugin;
import com.ixdaro.vallarel.loading.parquet.internal.impl.ParquetLoaderParams;

import io.vallarel.loading.s3.private_.config.AwsConfig;
import io.vallarel.loading.s3.private_.config.AwsKeyPairConfig;
import io.vallarel.loading.s3.private_.config.AwsKmsConfig;
import io.vallarel.loading.s3.private_.impl.S3Path;

import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.concurrent.ForkJoinPool;
import java.util.stream.IntStream;

import org.apache.avro.Schema;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.services.kms.model.IncorrectKeyException;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;

class AwsPluginTest {

  /**
   * Path prefix that carries the local server's access and secret key before the @ and names the
   * aws-plugin bucket.
   */
  static final String ROOT = "s3://" + LocalS3.ACCESS_KEY + ":" + LocalS3.SECRET_KEY + "@aws-plugin/";

  static final Schema SCHEMA = schema("{\"name\": \"id\", \"type\": \"int\"}", "{\"name\": \"name\", \"type\": \"string\"}");

  /**
   * Set as JVM system properties in start and cleared in stop; disableEc2Metadata keeps the SDK
   * from querying instance metadata.
   */
  static final Map<String, String> SETTINGS = Map.of(
      "aws.requestChecksumCalculation", "WHEN_REQUIRED",
      "aws.responseChecksumValidation", "WHEN_REQUIRED",
      "aws.disableEc2Metadata", "true");

  static final StaticCredentialsProvider CREDENTIALS =
      StaticCredentialsProvider.create(AwsBasicCredentials.create(LocalS3.ACCESS_KEY, LocalS3.SECRET_KEY));

  /**
   * KMS encryption settings, with two entries.
   */
  static final Map<String, Object> KMS_KEY = Map.of("region", "us-east-1", "keyId", "test-key");

  static LocalKms kms;

  /**
   * Encryption settings holding a fresh 2048-bit RSA key pair, with each key as Base64 of its
   * encoded form, built once and shared by the encryption tests.
   */
  static Map<String, Object> keyPair;

  @TempDir
  Path dir;

  final AwsPlugin plugin = AwsPlugin.getInstance();

  final DataManager manager = new DataManager(new Datastore());

  @BeforeAll
  static void start() throws Exception {
    kms = LocalKms.start();
    final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    final KeyPair keys = generator.generateKeyPair();
    keyPair = Map.of("region", "us-east-1",
        "publicKey", Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()),
        "privateKey", Base64.getEncoder().encodeToString(keys.getPrivate().getEncoded()));
    // The endpoint properties are set before the plugins are installed and before any test builds
    // a client.
    SETTINGS.forEach(System::setProperty);
    System.setProperty("aws.endpointUrlS3", LocalS3.endpoint().toString());
    System.setProperty("aws.endpointUrlKms", kms.endpoint().toString());
    BucketUtil.createBucket(LocalS3.client(), "aws-plugin");
    ParquetSourcePlugin.init();
    AwsPlugin.init();
  }

  @AfterAll
  static void stop() {
    AwsPlugin.getInstance().uninstall();
    ParquetSourcePlugin.getInstance().uninstall();
    kms.stop();
    List.of("aws.endpointUrlS3", "aws.endpointUrlKms").forEach(System::clearProperty);
    SETTINGS.keySet().forEach(System::clearProperty);
  }

  /**
   * Writes records with ids from to to - 1 into a temporary file named by System.nanoTime, so that
   * calls within one test do not overwrite each other, and returns the file's bytes for upload.
   */
  byte[] parquet(final int from, final int to) throws Exception {
    return Files.readAllBytes(write(dir.resolve(System.nanoTime() + ".parquet"), true,
        IntStream.range(from, to).mapToObj(i -> record(SCHEMA, i, "n" + i)).toList()));
  }

  /**
   * Loads path into a new store named by System.nanoTime, passing encryption as the client-side
   * encryption config (null for plain objects), and returns the rows sorted by id.
   */
  List<List<Object>> load(final String path, final Map<String, Object> encryption) {
    final String store = "s" + System.nanoTime();
    DataTablesRegistry.get("PARQUET").createTable(manager, store, new LoadingParams(),
        new ParquetLoaderParams(path).setClientSideEncryptionConfig(encryption).toMap()).load("master");
    return ((Datastore) manager.getDatabaseHolder().getDatastore()).getRows(store).stream()
        .map(Arrays::asList).sorted(Comparator.comparing(row -> (Integer) row.get(0))).toList();
  }

  @Test
  void parsesS3PathsAndRegistersAsCloudPlugin() {
    assertSame(Plugin.get("AWS"), plugin);
    assertTrue(DataTablesRegistry.getCloudPlugins().contains(plugin));
    // A path without the s3 scheme yields an empty Optional rather than an error.
    assertEquals(Optional.empty(), plugin.parsePath("/data/file.parquet", null, null));
    // An access key without a secret is rejected.
    assertThrows(IllegalArgumentException.class, () -> plugin.parsePath("s3://accessKey@bucket/file", null, null));
    final S3Path path = plugin.parsePath(ROOT + "dir/file.parquet", null, null).orElseThrow();
    // The parsed path drops the credentials and records AWS as its plugin key.
    assertEquals(List.of("s3://aws-plugin/dir/file.parquet", "AWS"), List.of(path.getPath(), path.getPluginKey()));
    assertTrue(plugin.parsePath("s3://bucket/dir", "*.csv", null).orElseThrow().getRegexPattern().matcher("dir/a.csv").matches());
    // With a region in the config, converting this path to an entity path throws
    // IxdaRoRuntimeException.
    assertThrows(IxdaRoRuntimeException.class,
        () -> plugin.parsePath(ROOT + "x", null, Map.of("region", "eu-west-3")).orElseThrow().toEntityPath());

    plugin.uninstall();
    assertTrue(DataTablesRegistry.getCloudPlugins().isEmpty());
    // Reinstalls the plugin so that tests run afterwards still find it registered.
    AwsPlugin.init();
  }

  @Test
  void loadsParquetObjectsAndDirectoriesThroughTheParquetTable() throws Exception {
    final S3Path root = plugin.parsePath(ROOT + "plain", null, null).orElseThrow();
    // a.parquet holds ids 0 to 2, sub/b.parquet holds ids 3 and 4, and the .crc object does not
    // end in .parquet.
    root.toCloudDirectory().getEntity("a.parquet").upload(parquet(0, 3));
    root.toCloudDirectory().getEntity("sub/b.parquet").upload(parquet(3, 5));
    root.toCloudDirectory().getEntity(".a.parquet.crc").upload(new byte[] {1});
    assertEquals(List.of(List.of(0, "n0"), List.of(1, "n1"), List.of(2, "n2")), load(ROOT + "plain/a.parquet", null));
    // The ** glob reaches the subdirectory, giving 3 + 2 = 5 rows.
    assertEquals(5, load(ROOT + "plain/**.parquet", null).size());
  }

  @Test
  void loadsObjectsEncryptedWithAKeyPairOrAKmsKey() throws Exception {
    for (final Map<String, Object> encryption : List.of(keyPair, KMS_KEY)) {
      // Comparing references picks the KMS config for KMS_KEY and the key-pair config for keyPair.
      final AwsConfig config = encryption == KMS_KEY ? AwsKmsConfig.deserializeConfig(encryption) : AwsKeyPairConfig.deserializeConfig(encryption);
      // The map sizes differ, 3 entries for the key pair and 2 for KMS, so the two objects get
      // distinct prefixes.
      final String key = "encrypted-" + encryption.size() + "/a.parquet";
      // Uploads through a client built with the encryption config; loading with the same settings
      // must return all 100 rows.
      new S3EntityPath(plugin.createClient(Optional.of(config), CREDENTIALS), "aws-plugin", key).upload(parquet(0, 100));
      assertEquals(100, load(ROOT + key, encryption).size());
    }
    // The key-pair settings, which have no keyId, are rejected by the KMS config parser.
    assertThrows(IllegalArgumentException.class, () -> AwsKmsConfig.deserializeConfig(keyPair));
  }

  @Test
  void readsBackObjectsEncryptedByOtherWritersOnlyWithTheirKmsKey() throws Exception {
    // 5,000 bytes from a fixed seed, so with 1,000-byte parts each channel read spans five parts.
    final byte[] data = new byte[5_000];
    new Random(3).nextBytes(data);
    final Path file = Files.write(dir.resolve("data.bin"), data);
    final var channels = plugin.createChannelFactory(CloudFetchingConfig.builder().partLength(1_000).build(), ForkJoinPool.commonPool());
    for (final AwsConfig config : List.of(AwsKeyPairConfig.deserializeConfig(keyPair), AwsKmsConfig.deserializeConfig(KMS_KEY))) {
      final S3Client client = plugin.createClient(Optional.of(config), CREDENTIALS);
      // The config's simple class name keeps the two configs' objects apart and fixes the key that
      // the final check reads.
      final String key = "other-writers/" + config.getClass().getSimpleName();
      // Each object is written twice, once by a raw putObject and once by uploading a file through
      // S3EntityPath, and both copies must read back byte for byte.
      client.putObject(PutObjectRequest.builder().bucket("aws-plugin").key(key + ".put").build(), RequestBody.fromBytes(data));
      new S3EntityPath(client, "aws-plugin", key + ".file").upload(file);
      for (final String name : List.of(key + ".put", key + ".file")) {
        try (SeekableByteChannel channel = channels.createChannel(new S3EntityPath(client, "aws-plugin", name))) {
          assertArrayEquals(data, Channels.newInputStream(channel).readAllBytes());
        }
      }
    }
    // A client configured with a different KMS key id must fail to read the KMS-encrypted object,
    // and the RuntimeException it throws must be caused by IncorrectKeyException.
    final S3Client otherKey = plugin.createClient(Optional.of(AwsKmsConfig.deserializeConfig(Map.of("region", "us-east-1", "keyId", "other-key"))), CREDENTIALS);
    assertInstanceOf(IncorrectKeyException.class, assertThrows(RuntimeException.class,
        () -> otherKey.getObjectAsBytes(builder -> builder.bucket("aws-plugin").key("other-writers/AwsKmsConfig.put"))).getCause());
  }

  @Test
  void csvTopicsGiveProvidersReadingTheObjects() throws Exception {
    final S3Path csv = plugin.parsePath(ROOT + "csv", null, null).orElseThrow();
    csv.toCloudDirectory().getEntity("a.csv").upload("1,a".getBytes());
    csv.toCloudDirectory().getEntity("b.csv").upload("2,b".getBytes());
    // A part length of 2 is shorter than each three-byte object, so each object is fetched in two
    // parts.
    final var topic = plugin.createCsvTopicFactory().createTopic(
        "t", CsvParserConfiguration.builder().withColumnCount(2).build(), csv, CloudFetchingConfig.builder().partLength(2).build());
    final List<String> contents = new java.util.ArrayList<>();
    // fullReload returns every object under csv as a created provider, and each stream is closed
    // once read.
    for (final ICsvDataProvider<ICloudEntityPath<S3Entity>> provider : topic.fullReload().getCreated()) {
      try (InputStream in = provider.getInputStream()) {
        contents.add(provider.getIdentifier().getName() + " " + new String(in.readAllBytes()));
      }
    }
    // The contents are sorted so that the check does not depend on the order of the created
    // providers, and each name is the object's key in the bucket.
    assertEquals(List.of("csv/a.csv 1,a", "csv/b.csv 2,b"), contents.stream().sorted().toList());
  }
}
