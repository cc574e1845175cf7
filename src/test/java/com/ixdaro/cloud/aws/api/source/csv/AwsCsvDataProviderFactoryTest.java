/*
 * Checks that a CSV data provider built by AwsCsvDataProviderFactory for an S3 object returns the
 * object's exact bytes. The download is split into many small parts on two threads. The test also
 * checks that the provider keeps the identifier and status it was created with.
 */
package com.ixdaro.cloud.aws.api.source.csv;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixdaro.cloud.aws.LocalS3;
import com.ixdaro.cloud.aws.api.s3.entity.S3Entity;
import com.ixdaro.cloud.aws.api.s3.entity.impl.S3EntityPath;
import com.ixdaro.cloud.aws.private_.BucketUtil;
import com.ixdaro.cloud.common.api.CloudFetchingConfig;
import com.ixdaro.cloud.common.api.entity.ICloudEntityPath;
import com.ixdaro.source.csv.api.ACsvTopic;
import com.ixdaro.source.csv.api.ICsvDataProvider;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import software.amazon.awssdk.services.s3.S3Client;

class AwsCsvDataProviderFactoryTest {

	@Test
	void providersReadTheBytesOfObjects() throws Exception {
		final S3Client client = LocalS3.client();
		BucketUtil.createBucket(client, "csv");
		final S3EntityPath path = new S3EntityPath(client, "csv", "trades.csv");
		// The header is 8 bytes and each of the 500 lines is 4 bytes, 2008 bytes in all. With
		// parts of 100 bytes that makes 21 parts, the last of 8 bytes, so the read must join the
		// parts in order.
		final String csv = "id,name\n" + "1,a\n".repeat(500);
		path.upload(csv.getBytes(StandardCharsets.UTF_8));

		final ICsvDataProvider<ICloudEntityPath<S3Entity>> provider = AwsCsvDataProviderFactory
				.create(CloudFetchingConfig.builder().downloadThreadCount(2).partLength(100).build())
				.createDataProvider(path, ACsvTopic.ResourceStatus.CREATED);
		assertEquals(path, provider.getIdentifier());
		assertEquals(ACsvTopic.ResourceStatus.CREATED, provider.getStatus());
		// Comparing the whole text catches any part that is lost, repeated or out of order.
		try (InputStream in = provider.getInputStream()) {
			assertEquals(csv, new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}
}
