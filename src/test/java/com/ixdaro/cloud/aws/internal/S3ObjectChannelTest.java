/*
 * Tests the S3 object channel, which reads an object through parts downloaded on an executor, with
 * a limit on prefetched parts. The main test reads a random 10,500-byte object whole and after
 * seeks forward and back. A subclass records the offset of each download it schedules, to check
 * that after a seek each later part is downloaded once and that closing stops scheduling. The test
 * ends with the error on a closed channel and a configuration the channel refuses.
 */
package com.ixdaro.cloud.aws.internal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ixdaro.cloud.aws.LocalS3;
import com.ixdaro.cloud.aws.api.s3.entity.impl.S3EntityPath;
import com.ixdaro.cloud.aws.private_.BucketUtil;
import com.ixdaro.cloud.common.api.CloudFetchingConfig;

import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import software.amazon.awssdk.services.s3.S3Client;

class S3ObjectChannelTest {

	/**
	 * One pool for the channels of a test, shut down after each test.
	 */
	final ExecutorService pool = Executors.newFixedThreadPool(4);

	/**
	 * Allows 2 downloads at a time and up to 4 prefetched parts of 1000 bytes. The 10,500-byte
	 * object spans 11 parts, the last one of 500 bytes.
	 */
	final CloudFetchingConfig config = CloudFetchingConfig.builder().downloadThreadCount(2).prefetchedPartsLimit(4).partLength(1000).build();

	@AfterEach
	void shutdown() {
		pool.shutdownNow();
	}

	/**
	 * Reads until the buffer is full or read returns -1 at the end of the object, then returns
	 * only the bytes read. Asking 20,000 bytes of a 10,500-byte object yields 10,500.
	 */
	static byte[] read(final S3ObjectChannel channel, final int length) throws Exception {
		final ByteBuffer buffer = ByteBuffer.allocate(length);
		while (buffer.hasRemaining() && channel.read(buffer) >= 0) {
			// keep reading
		}
		return Arrays.copyOf(buffer.array(), buffer.position());
	}

	/** @return a channel with one download at a time, in parts of 1000 bytes, that records the offset of each part it schedules */
	static S3ObjectChannel recordingChannel(final S3EntityPath path, final int prefetchedParts, final ExecutorService pool,
			final List<Long> downloadedOffsets) {
		return new S3ObjectChannel(path,
				CloudFetchingConfig.builder().downloadThreadCount(1).prefetchedPartsLimit(prefetchedParts).partLength(1000).build(), pool) {
			@Override
			protected AwsDownloadTask createTask(final long offset, final int length) {
				// Records the offset before delegating, so the list keeps the order of scheduling.
				// The list must allow concurrent writes because tasks are also created from pool
				// threads.
				downloadedOffsets.add(offset);
				return super.createTask(offset, length);
			}
		};
	}

	@Test
	void readsTheObjectInPartsWithSeeks() throws Exception {
		final S3Client client = LocalS3.client();
		BucketUtil.createBucket(client, "channel");
		final byte[] data = new byte[10_500];
		// The fixed seed 7 makes the data the same on every run.
		new Random(7).nextBytes(data);
		final S3EntityPath path = new S3EntityPath(client, "channel", "data.bin");
		path.upload(data);

		final S3ObjectChannel channel = new S3ObjectChannel(path, config, pool);
		assertEquals(10_500, channel.size());
		assertArrayEquals(data, read(channel, 20_000));
		// At position 10,500, the object size, read returns -1.
		assertEquals(-1, channel.read(ByteBuffer.allocate(10)));
		// 7,250 falls in the part at 7,000. Reading 1,250 bytes ends at 8,500, inside the next
		// part.
		channel.position(7_250);
		assertArrayEquals(Arrays.copyOfRange(data, 7_250, 8_500), read(channel, 1_250));
		channel.position(1_500);
		// After a backward seek to 1,500, the rest of the object is 9,000 bytes, and the position
		// ends at the object size.
		assertArrayEquals(Arrays.copyOfRange(data, 1_500, 10_500), read(channel, 9_000));
		assertEquals(10_500, channel.position());

		// One download and one prefetched part at a time: after a seek, each part is downloaded once
		final List<Long> downloadedOffsets = new CopyOnWriteArrayList<>();
		final S3ObjectChannel single = recordingChannel(path, 1, pool, downloadedOffsets);
		single.position(7_250);
		assertArrayEquals(Arrays.copyOfRange(data, 7_250, 10_500), read(single, 5_000));
		// The seek target 7,250 lies in the part at 7,000. The parts then follow in order up to
		// the last one at 10,000, each downloaded once, and no part before the seek is downloaded.
		assertEquals(List.of(7_000L, 8_000L, 9_000L, 10_000L), downloadedOffsets);
		single.close();

		// Closed after its first byte: no part is scheduled any more
		downloadedOffsets.clear();
		// A single thread, so the active count and the queue together show whether any download
		// work remains.
		final ThreadPoolExecutor closedPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
		final S3ObjectChannel closed = recordingChannel(path, 4, closedPool, downloadedOffsets);
		// Reading one byte starts scheduling. With a limit of 4, more parts may be scheduled
		// before close.
		assertArrayEquals(Arrays.copyOf(data, 1), read(closed, 1));
		closed.close();
		final List<Long> scheduledBeforeClose = List.copyOf(downloadedOffsets);
		// A running download schedules the next ones before it ends: the pool is idle once none is scheduled any more
		while (closedPool.getActiveCount() > 0 || !closedPool.getQueue().isEmpty()) {
			Thread.sleep(10);
		}
		closedPool.shutdown();
		// Any offset recorded after close would make the list differ from the snapshot.
		assertEquals(scheduledBeforeClose, downloadedOffsets);

		channel.close();
		// Reads after close throw ClosedChannelException.
		assertThrows(ClosedChannelException.class, () -> channel.read(ByteBuffer.allocate(1)));
		// 3 download threads with a prefetch limit of 2 is refused with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> new S3ObjectChannel(path,
				CloudFetchingConfig.builder().downloadThreadCount(3).prefetchedPartsLimit(2).build(), pool));
	}
}
