/*
 * Stand-in for AWS S3 and KMS, which cannot be reached here: starts S3Proxy (in memory, or over a
 * folder whose sub-folders are the buckets and whose files are the objects) and the KMS stand-in on
 * 127.0.0.1, for the tests and for the runs of the example.
 */
package com.ixdaro.stubs.aws;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStoreContext;

/** Starts a local S3 server and a local KMS server. */
public final class LocalAws {

	/** The access key of the local S3 server. */
	public static final String ACCESS_KEY = "local-access";

	/** The secret key of the local S3 server. */
	public static final String SECRET_KEY = "local-secret";

	private LocalAws() {}

	/**
	 * @param folder the folder of the buckets, {@code null} to keep them in memory
	 * @return the endpoint of an S3 server started on a free port of 127.0.0.1
	 */
	public static URI startS3(final Path folder) throws Exception {
		final Properties properties = new Properties();
		if (folder != null) {
			properties.setProperty("jclouds.filesystem.basedir", folder.toAbsolutePath().toString());
		}
		final BlobStoreContext context = ContextBuilder.newBuilder(folder == null ? "transient" : "filesystem")
				.credentials("identity", "credential")
				.overrides(properties)
				.build(BlobStoreContext.class);
		final S3Proxy proxy = S3Proxy.builder()
				.blobStore(context.getBlobStore())
				.awsAuthentication(AuthenticationType.AWS_V2_OR_V4, ACCESS_KEY, SECRET_KEY)
				.endpoint(URI.create("http://127.0.0.1:0"))
				.build();
		proxy.start();
		while (!"STARTED".equals(proxy.getState())) {
			Thread.sleep(10);
		}
		return URI.create("http://127.0.0.1:" + proxy.getPort());
	}

	/**
	 * Starts the S3 server over the folder of the first argument and the KMS server, prints the JVM
	 * settings that point the S3 and KMS clients at them, then runs until stopped.
	 */
	public static void main(final String[] args) throws Exception {
		if (args.length != 1) {
			System.err.println("Usage: LocalAws <folder of the buckets>");
			System.exit(2);
		}
		final URI s3 = startS3(Files.createDirectories(Path.of(args[0])));
		final URI kms = LocalKms.start().endpoint();
		System.out.println("Local S3 over " + Path.of(args[0]).toAbsolutePath() + " and local KMS started; JVM settings of the clients:");
		System.out.println("-Daws.endpointUrlS3=" + s3 + " -Daws.endpointUrlKms=" + kms
				+ " -Daws.accessKeyId=" + ACCESS_KEY + " -Daws.secretAccessKey=" + SECRET_KEY
				+ " -Daws.requestChecksumCalculation=WHEN_REQUIRED -Daws.responseChecksumValidation=WHEN_REQUIRED"
				+ " -Daws.disableEc2Metadata=true");
		Thread.currentThread().join();
	}
}
