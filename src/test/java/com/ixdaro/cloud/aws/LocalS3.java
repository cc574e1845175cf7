package com.ixdaro.cloud.aws;

import com.ixdaro.stubs.aws.LocalAws;

import java.net.URI;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.checksums.RequestChecksumCalculation;
import software.amazon.awssdk.core.checksums.ResponseChecksumValidation;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;

/** The in-memory local S3 server of the tests of this JVM, started once. */
public final class LocalS3 {

	public static final String ACCESS_KEY = LocalAws.ACCESS_KEY;

	public static final String SECRET_KEY = LocalAws.SECRET_KEY;

	/**
	 * Guarded by the class lock of endpoint(), so concurrent test classes start one server.
	 */
	private static URI endpoint;

	private LocalS3() {}

	/** @return the endpoint of the server, started on first call */
	public static synchronized URI endpoint() throws Exception {
		if (endpoint == null) {
			// Started on first use and kept for the rest of the JVM.
			endpoint = LocalAws.startS3(null);
		}
		return endpoint;
	}

	/** @return a client of the server, addressing the buckets by path */
	public static S3Client client() throws Exception {
		// A new client per call, so a caller may close its own without affecting others. Path
		// style keeps the bucket out of the host name, which the local endpoint could not resolve.
		// Checksums only when an operation requires them.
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
