/*
 * Takes an S3 object path through its whole lifecycle against the local S3 server. It covers the
 * state of an absent key; uploads from bytes, a file, a stream and an output stream; ranged reads;
 * an asynchronous copy; and deletion. A second test checks how failures come out. Upload to a
 * missing bucket throws directly. A copy through a closed client fails inside its future, which
 * wraps the error.
 */
package com.ixdaro.cloud.aws.api.s3.entity.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaro.cloud.aws.LocalS3;
import com.ixdaro.cloud.aws.api.s3.entity.S3Entity;
import com.ixdaro.cloud.aws.private_.BucketUtil;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.NoSuchElementException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import software.amazon.awssdk.services.s3.S3Client;

class S3EntityPathTest {

	@TempDir
	Path dir;

	/**
	 * Encodes as UTF-8, so for these ASCII texts the byte counts asserted below equal the
	 * character counts.
	 */
	static byte[] bytes(final String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	@Test
	void uploadsReadsCopiesAndDeletesObjects() throws Exception {
		final S3Client client = LocalS3.client();
		BucketUtil.createBucket(client, "paths");
		final S3EntityPath fromBytes = new S3EntityPath(client, "paths", "bytes.txt");
		// Before any upload, the path reports false for exists, -1 for length and null for
		// last-modified time, and getEntity throws NoSuchElementException.
		assertFalse(fromBytes.exists());
		assertEquals(-1, fromBytes.getLength());
		assertNull(fromBytes.getLastModifiedTime());
		assertThrows(NoSuchElementException.class, fromBytes::getEntity);

		fromBytes.upload(bytes("0123456789"));
		assertTrue(fromBytes.exists());
		assertEquals(10, fromBytes.getLength());
		assertNotNull(fromBytes.getLastModifiedTime());
		final S3Entity entity = fromBytes.getEntity();
		assertEquals("bytes.txt", entity.getName());
		assertEquals(10, entity.getLengthOnStorage());
		// toEntityWithRange(2, 3) reads 3 bytes from offset 2: of "0123456789" that is "234".
		try (InputStream range = fromBytes.toEntityWithRange(2, 3).getInputStream()) {
			assertArrayEquals(bytes("234"), range.readAllBytes());
		}

		final S3EntityPath fromFile = new S3EntityPath(client, "paths", "dir/file.txt");
		// Files.writeString returns the path it wrote, so the object gets the 4 bytes of "file",
		// checked further down.
		fromFile.upload(Files.writeString(dir.resolve("f.txt"), "file"));
		final S3EntityPath fromStream = new S3EntityPath(client, "paths", "stream.txt");
		// The given length 6 matches the bytes of "stream" exactly.
		fromStream.upload(new ByteArrayInputStream(bytes("stream")), 6);
		assertEquals(6, fromStream.getLength());
		// An unknown length of -1 is refused with UnsupportedOperationException.
		assertThrows(UnsupportedOperationException.class, () -> fromStream.upload(new ByteArrayInputStream(bytes("x")), -1));
		final S3EntityPath written = new S3EntityPath(client, "paths", "written.txt");
		// The length of "written" is checked only after try-with-resources has closed the stream.
		try (OutputStream out = written.getOutputStream()) {
			out.write(bytes("written"));
		}
		assertEquals(7, written.getLength());
		assertEquals(4, fromFile.getLength());

		final S3EntityPath copy = new S3EntityPath(client, "paths", "copy.txt");
		// The future returned by copyFrom completes with the target path itself, and the copy then
		// holds the 10 bytes of the source.
		assertEquals(copy, copy.copyFrom(entity).get(10, TimeUnit.SECONDS));
		assertEquals(10, copy.getLength());
		copy.delete();
		assertFalse(copy.exists());
		// Deleting through the entity removes the object seen by the path it came from.
		entity.delete();
		assertFalse(fromBytes.exists());
	}

	@Test
	void failuresAreReported() throws Exception {
		final S3Client client = LocalS3.client();
		BucketUtil.createBucket(client, "failures");
		final S3EntityPath source = new S3EntityPath(client, "failures", "source.txt");
		source.upload(bytes("source"));
		// The bucket does not exist, so upload reports the failure as IxdaRoRuntimeException.
		assertThrows(IxdaRoRuntimeException.class, () -> new S3EntityPath(client, "missing-bucket", "x").upload(bytes("x")));

		final S3Client closed = LocalS3.client();
		// A closed client makes every request fail, so the copy below cannot succeed.
		closed.close();
		// The whole call sits inside assertThrows, so copyFrom itself does not throw. The failure
		// comes out of get as an ExecutionException whose cause is IxdaRoRuntimeException.
		final ExecutionException e = assertThrows(ExecutionException.class,
				() -> new S3EntityPath(closed, "failures", "copy.txt").copyFrom(source.getEntity()).get(10, TimeUnit.SECONDS));
		assertTrue(e.getCause() instanceof IxdaRoRuntimeException);
	}
}
