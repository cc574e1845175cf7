/*
 * Tests S3-backed directories and the bucket helpers against the local S3 server from LocalS3,
 * reached through a new client in each test. One test builds a small tree of objects in bucket
 * "dirs", then checks flat and recursive listings, sub-directory listings and directory equality.
 * The other test checks the bucket helpers, including a listing that must return more than 1000
 * keys. The server is started once per JVM, so each test uses its own bucket name.
 */
package com.ixdaro.cloud.aws.api.s3.entity.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaro.cloud.aws.LocalS3;
import com.ixdaro.cloud.aws.private_.BucketUtil;
import com.ixdaro.cloud.common.api.entity.ICloudDirectory;
import com.ixdaro.cloud.common.api.entity.ICloudEntityPath;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.util.List;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.services.s3.S3Client;

class S3CloudDirectoryTest {

	/**
	 * Sorts the names so the comparisons do not depend on the server's listing order. The names
	 * here are full keys such as "sub/b.csv", as the assertions below expect.
	 */
	static List<String> names(final List<? extends ICloudEntityPath<?>> paths) {
		return paths.stream().map(ICloudEntityPath::getName).sorted().toList();
	}

	@Test
	void listsObjectsAndSubDirectories() throws Exception {
		final S3Client client = LocalS3.client();
		final S3CloudDirectory root = new S3CloudDirectory(client, "dirs", "");
		root.createIfNotExist();
		// A second call on a directory that already exists must not fail.
		root.createIfNotExist();
		root.getEntity("a.csv").upload("a".getBytes());
		final S3CloudDirectory sub = (S3CloudDirectory) root.getSubDirectory("sub");
		sub.getEntity("b.csv").upload("b".getBytes());
		sub.getSubDirectory("deep").getEntity("c.csv").upload("c".getBytes());

		// The flat listing stays at the root prefix. The recursive listing also returns the
		// objects under sub/ and sub/deep/.
		assertEquals(List.of("a.csv"), names(root.listEntities(false)));
		assertEquals(List.of("a.csv", "sub/b.csv", "sub/deep/c.csv"), names(root.listEntities(true)));
		// The root lists only its direct child sub, not sub/deep.
		assertEquals(List.of(sub), root.listDirectories());
		assertEquals(List.of("sub/b.csv"), names(sub.listEntities(false)));
		final List<ICloudDirectory<?>> deep = List.copyOf(sub.listDirectories());
		// A directory built by hand with the same bucket and prefix "sub/deep/" equals the listed
		// one.
		assertEquals(List.of(new S3CloudDirectory(client, "dirs", "sub/deep/")), deep);
		assertTrue(sub.getEntity("b.csv").exists());
		assertEquals("dirs", sub.getBucket());
		// The same prefix in another bucket does not make an equal directory.
		assertNotEquals(sub, new S3CloudDirectory(client, "other", "sub/"));
	}

	@Test
	void bucketHelpers() throws Exception {
		final S3Client client = LocalS3.client();
		// For a bucket that was never created, ensureBucketExists throws IxdaRoRuntimeException.
		assertThrows(IxdaRoRuntimeException.class, () -> BucketUtil.ensureBucketExists(client, "never-created"));
		BucketUtil.createBucket(client, "many");
		BucketUtil.ensureBucketExists(client, "many");
		// Writes 1001 empty objects k/0 to k/1000, one more than the 1000 keys an S3 listing page
		// holds, so the count below reaches 1001 only if listEntities reads past the first page.
		// The puts run in parallel.
		IntStream.range(0, 1001).parallel().forEach(i -> client.putObject(b -> b.bucket("many").key("k/" + i), RequestBody.fromString("")));
		assertEquals(1001, BucketUtil.listEntities(client, "many", "k/", true).size());
		// Every key shares the prefix k/, so k/ is the only directory at the bucket root.
		assertEquals(List.of("k/"), BucketUtil.listDirectories(client, "many", ""));
	}
}
