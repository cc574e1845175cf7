package com.ixdaro.cloud.aws.private_;

import com.ixdaro.database.internal.LoggerSwitcher;
import com.ixdaro.source.common.api.SourceLoggerConstants;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.util.List;
import java.util.logging.Logger;

import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.BucketAlreadyOwnedByYouException;
import software.amazon.awssdk.services.s3.model.CommonPrefix;
import software.amazon.awssdk.services.s3.model.CreateBucketRequest;
import software.amazon.awssdk.services.s3.model.HeadBucketRequest;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Request;
import software.amazon.awssdk.services.s3.model.NoSuchBucketException;
import software.amazon.awssdk.services.s3.model.S3Exception;
import software.amazon.awssdk.services.s3.model.S3Object;
import software.amazon.awssdk.services.s3.paginators.ListObjectsV2Iterable;

public class BucketUtil {

	/**
	 * Both loggers are handed to LoggerSwitcher together, so the class-named logger and the shared
	 * AWS logger must stay side by side.
	 */
	private static final Logger OLD_LOGGER = Logger.getLogger(BucketUtil.class.getName());
	private static final Logger LOGGER = SourceLoggerConstants.AWS_LOGGER;

	/**
	 * The delimiter separating the levels of the object keys.
	 */
	private static final String DELIMITER = "/";

	private BucketUtil() {
		// not expected to be called.
	}

	/**
	 * Creates a bucket if it doesn't exist already.
	 *
	 * @param client
	 * 		The {@link S3Client}.
	 * @param bucketName
	 * 		The name of the bucket to create.
	 *
	 * @throws IxdaRoRuntimeException
	 * 		If the creation fails.
	 */
	public static void createBucket(final S3Client client, final String bucketName)
			throws IxdaRoRuntimeException {
		final CreateBucketRequest request = CreateBucketRequest.builder().bucket(bucketName).build();
		try {
			client.createBucket(request);
		} catch (final BucketAlreadyOwnedByYouException e) {
			LoggerSwitcher.info(OLD_LOGGER, LOGGER, () -> "Bucket " + bucketName + " already exists");
		} catch (S3Exception e) {
			throw new IxdaRoRuntimeException("Failed to create bucket " + bucketName, e);
		}
	}

	/**
	 * Ensures that the bucket exists.
	 *
	 * @param client
	 * 		The {@link S3Client}.
	 * @param bucketName
	 * 		The name of the bucket to check.
	 *
	 * @throws IxdaRoRuntimeException
	 * 		If the bucket does not exist.
	 */
	public static void ensureBucketExists(final S3Client client, final String bucketName)
			throws IxdaRoRuntimeException {
		try {
			final HeadBucketRequest headBucketRequest = HeadBucketRequest.builder()
					.bucket(bucketName)
					.build();
			client.headBucket(headBucketRequest);
		} catch (final NoSuchBucketException e) {
			throw new IxdaRoRuntimeException(e);
		}
	}

	/**
	 * Lists the objects included within the given prefix. When recursive, the objects included in sub-directories
	 * are also included.
	 *
	 * @param client
	 * 		The {@link S3Client}.
	 * @param bucketName
	 * 		The name of the bucket upon which to generate the listing.
	 * @param prefix
	 * 		The name of the prefix. In other words, the name of the scope (directory) to use.
	 * @param recursive
	 *            Whether the objects of the sub-directories are listed as well
	 *
	 * @return The list of object keys within the given prefix.
	 */
	public static List<String> listEntities(
			final S3Client client, final String bucketName, final String prefix, boolean recursive
	) {
		final ListObjectsV2Request.Builder builder = ListObjectsV2Request.builder()
				.bucket(bucketName)
				.prefix(prefix);
		// With "/" as delimiter, keys that have another "/" after the prefix are grouped into
		// common prefixes and left out of contents. For prefix "a/" with keys "a/x" and "a/b/y",
		// the flat listing gives ["a/x"] and the recursive one gives both.
		if (!recursive) {
			builder.delimiter(DELIMITER);
		}
		final ListObjectsV2Request request = builder.build();
		final ListObjectsV2Iterable response = client.listObjectsV2Paginator(request);
		// The paginator fetches pages lazily, and toList() pulls every page, so the whole listing
		// is loaded; the returned list is unmodifiable.
		return response.contents()
				.stream()
				.map(S3Object::key)
				.toList();
	}

	/**
	 * Lists at most one object included within the given prefix until a delimiter occurs.
	 * Each group of keys is represented in a collection element as a single entry with the
	 * prefix included in the grouped results (CommonPrefix object).
	 *
	 * @param client
	 * 		The {@link S3Client}.
	 * @param bucketName
	 * 		The name of the bucket upon which to generate the listing.
	 * @param prefix
	 * 		The name of the prefix. In other words, the name of the scope (directory) to use.
	 *
	 * @return The list of common prefixes within the given prefix.
	 */
	public static List<String> listDirectories(
			final S3Client client, final String bucketName, final String prefix
	) {
		final ListObjectsV2Request.Builder builder = ListObjectsV2Request.builder()
				.bucket(bucketName)
				.prefix(prefix)
				.delimiter(DELIMITER);
		final ListObjectsV2Request request = builder.build();
		final ListObjectsV2Iterable response = client.listObjectsV2Paginator(request);
		// Each entry keeps the trailing delimiter and goes down only one level, e.g. "a/b/" for
		// key "a/b/c/d" under prefix "a/".
		return response.commonPrefixes()
				.stream()
				.map(CommonPrefix::prefix)
				.toList();
	}

}
