package com.ixdaro.cloud.aws;

import java.net.URI;
import java.util.Properties;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStoreContext;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.checksums.RequestChecksumCalculation;
import software.amazon.awssdk.core.checksums.ResponseChecksumValidation;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;

/** An S3Proxy server over an in-memory blob store, started once on 127.0.0.1 for the tests of this JVM. */
public final class LocalS3 {

	public static final String ACCESS_KEY = "local-access";

	public static final String SECRET_KEY = "local-secret";

	private static URI endpoint;

	private LocalS3() {}

	/** @return the endpoint of the server, started on first call */
	public static synchronized URI endpoint() throws Exception {
		if (endpoint == null) {
			final BlobStoreContext context = ContextBuilder.newBuilder("transient")
					.credentials("identity", "credential")
					.overrides(new Properties())
					.build(BlobStoreContext.class);
			final S3Proxy proxy = S3Proxy.builder()
					.blobStore(context.getBlobStore())
					.awsAuthentication(AuthenticationType.AWS_V2_OR_V4, ACCESS_KEY, SECRET_KEY)
					.endpoint(URI.create("http://127.0.0.1:0"))
					.build();
			proxy.start();
			while (!proxy.getState().equals("STARTED")) {
				Thread.sleep(10);
			}
			endpoint = URI.create("http://127.0.0.1:" + proxy.getPort());
		}
		return endpoint;
	}

	/** @return a client of the server, addressing the buckets by path */
	public static S3Client client() throws Exception {
		return S3Client.builder()
				.endpointOverride(endpoint())
				.forcePathStyle(true)
				.region(Region.US_EAST_1)
				.credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create(ACCESS_KEY, SECRET_KEY)))
				.requestChecksumCalculation(RequestChecksumCalculation.WHEN_REQUIRED)
				.responseChecksumValidation(ResponseChecksumValidation.WHEN_REQUIRED)
				.build();
	}
}
