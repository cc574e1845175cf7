package com.ixdaro.cloud.common.internal.fetch.impl;

import com.ixdaro.cloud.common.api.CloudFetchingConfig;
import com.ixdaro.cloud.common.api.entity.ICloudEntity;
import com.ixdaro.cloud.common.api.entity.ICloudEntityPath;
import com.ixdaro.database.internal.LoggerSwitcher;
import com.ixdaro.source.common.api.SourceLoggerConstants;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SeekableByteChannel;
import java.util.Map;
import java.util.Objects;
import java.util.PrimitiveIterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;
import java.util.stream.LongStream;

import lombok.Getter;

/**
 * Channel that manages the concurrent downloads of objects.
 */
public abstract class AConcurrentlyFetchingChannel<EntityT extends ICloudEntity> implements SeekableByteChannel {
	/**
	 * Reads an object as parts of partLength bytes, downloaded ahead by the executor and keyed in
	 * parts by their offset. availableParts counts parts whose download finished but which the
	 * reader has not yet taken.
	 */
	private static final Logger LOG = Logger.getLogger(AConcurrentlyFetchingChannel.class.getName());

	private static final Logger LOGGER = SourceLoggerConstants.CLOUD_COMMON_LOGGER;

	@Getter
	protected final long globalLength;
	@Getter
	protected final String label;

	@Getter
	protected final int partLength;

	@Getter
	protected final long partCount;

	protected final int threadCount;
	protected final int prefetchedPartsLimit;

	protected final ExecutorService executorService;

	/**
	 * Instructs the download tasks to fail quickly.
	 */
	protected final AtomicBoolean taskFailure = new AtomicBoolean();

	/**
	 * Lock to safely schedule download of objects parts.
	 */
	protected final Object scheduleLock = new Object();

	/**
	 * Stores the future results of the parts being downloaded.
	 */
	protected final Map<Long, Future<DownloadResult>> parts;

	/**
	 * Offset of each part to be downloaded.
	 */
	protected PrimitiveIterator.OfLong offsetsToDownload;

	protected final ICloudEntityPath<EntityT> path;

	protected AtomicLong availableParts = new AtomicLong();

	protected ByteBuffer currentPart;

	protected boolean open = true;

	protected final FetchStatistics stats = new FetchStatistics();

	protected final Queue<ByteBuffer> bufferQueue;

	/**
	 * Offset of the part currently being read.
	 */
	protected long currentOffset;

	/**
	 * Position of the last read byte, in the part currently being read.
	 */
	protected int currentPosition;

	/**
	 * Constructor.
	 *
	 * @param entityPath       Path of the entity to download
	 * @param config           Config to use
	 * @param executorService  Executor service running the download tasks
	 */
	protected AConcurrentlyFetchingChannel(
			ICloudEntityPath<EntityT> entityPath,
			CloudFetchingConfig config,
			final ExecutorService executorService
	) throws IllegalArgumentException {

		this.partLength = config.getPartLength();
		this.label = entityPath.getName();
		this.path = entityPath;
		this.executorService = executorService;

		// Read once: this is the content length reported by the path, the decrypted length for S3.
		this.globalLength = entityPath.getLength();

		// Ceiling division: length 10 with parts of 4 gives 3 parts at offsets 0, 4 and 8. An
		// empty object has no parts, so reads return -1 straight away.
		if(0 == this.globalLength){
			this.partCount = 0;
		} else if(this.globalLength % this.partLength == 0) {
			this.partCount = this.globalLength / this.partLength;
		} else {
			this.partCount = this.globalLength / this.partLength + 1;
		}

		// Download tasks and the reader access this map concurrently.
		this.parts = new ConcurrentSkipListMap<>();

		this.threadCount = config.getThreads();
		this.bufferQueue = new ConcurrentLinkedQueue<>();

		// what is the maximum number of preloaded parts
		this.prefetchedPartsLimit = config.getPrefetchedPartsLimit();
		// Scheduling stops at the prefetch limit, so with a lower limit some threads could never
		// be used.
		if(this.prefetchedPartsLimit < this.threadCount) {
			throw new IllegalArgumentException("nPrefetchedPartsLimit >= nThreads is required");
		}

		this.offsetsToDownload = createOffsetSeq(0);
		this.currentOffset = 0;
		this.currentPosition = 0;
	}

	/**
	 * Create a list of offsets to download starting with the given offset value
	 *
	 * @param iStartingOffset The offset value
	 *
	 * @return The list of offsets to download
	 */
	private PrimitiveIterator.OfLong createOffsetSeq(long iStartingOffset) {
		// Offsets must be aligned on part boundaries.
		assert(iStartingOffset % this.partLength == 0);
		// limit caps the count as if starting from 0, and filter drops offsets past the end:
		// length 10 with parts of 4, starting at 8, yields only 8.
		return LongStream
				.iterate(iStartingOffset, l -> l + this.partLength)
				.limit(partCount)
				.filter(l -> l < globalLength)
				.iterator();
	}

	/**
	 * @return statistics about the performance, and possible bottlenecks, of this concurrent channel.
	 */
	public FetchStatistics getStatistics() {
		return this.stats;
	}

	@Override
	public long size() {
		return globalLength;
	}

	@Override
	public long position() {
		return currentOffset + currentPosition;
	}

	@Override
	public SeekableByteChannel position(final long newPosition) throws IOException {
		synchronized (this.scheduleLock) {
			// With parts of 4, position 10 gives offset 8 and in-part position 2.
			long iPartsRead = newPosition / this.partLength;

			long previousOffset = this.currentOffset;

			// Position to new offset in the flux
			this.currentOffset = iPartsRead * this.partLength;
			this.currentPosition = Math.toIntExact(newPosition % this.partLength);
			// Same part: the buffer and the scheduled downloads are kept. If the part is not
			// loaded yet, getCurrentPart applies currentPosition when it arrives.
			if (previousOffset == this.currentOffset) {
				// part already loaded
				if(this.currentPart != null) {
					this.currentPart.position(this.currentPosition);
				}
				return this;
			}

			// Wasnt the same part, drop current part
			if (this.currentPart != null) {
				// The buffer goes back to the pool for reuse by the next DownloadResult.
				this.currentPart.clear();
				this.bufferQueue.add(this.currentPart);
				this.currentPart = null;
			}

			// Generate the new sequence of offsets to download, cancel the ones in the queue that are outside of the
			// limit.
			// The current part is scheduled below: the sequence starts with the next one
			offsetsToDownload = createOffsetSeq(this.currentOffset + partLength);
			// Parts scheduled in [currentOffset, currentOffset + limit × partLength) are kept:
			// with limit 3, parts of 4 and offset 8, those at 8, 12 and 16 stay.
			final long limit = this.currentOffset + (long) prefetchedPartsLimit * partLength;
			for (var it = parts.entrySet().iterator(); it.hasNext(); ) {
				var entry = it.next();
				if (entry.getKey() < this.currentOffset || entry.getKey() >= limit) {
					if (entry.getValue().state() == Future.State.SUCCESS) {
						// A downloaded part no longer waits to be read
						availableParts.decrementAndGet();
					}
					// Running downloads complete: interrupting them would fail the whole channel
					entry.getValue().cancel(false);
					it.remove();
				}
			}

			// Schedule download for this currentOffset
			doScheduleDownload(currentOffset);
			return this;
		}
	}


	@Override
	public boolean isOpen() {
		return this.open;
	}

	@Override
	public void close() {
		// close is idempotent.
		if (!open) {
			return;
		}
		this.stats.markEndUsage();
		// Cleared before cancelling, so the scheduling loop of running tasks stops adding parts.
		open = false;
		bufferQueue.clear();
		synchronized (this.scheduleLock) {
			// Downloads not started yet are dropped; the running ones schedule no more, the channel being closed
			parts.values().forEach(part -> part.cancel(false));
			parts.clear();
		}
		currentPart = null;
		LoggerSwitcher.fine(LOG, LOGGER,
				() -> String.format(
						"The read method waited %dms for the data of %.2fMB to be downloaded (%s). The maximum number of pending prefetched parts was %d (the limit is %d)",
						stats.getWaitingTimeMs(),
						(float) path.getLength() / 1_048_576, // note: printing in MiB (i.e. 1024*1024)
						this.getLabel(),
						this.stats.maxFetchedParts,
						prefetchedPartsLimit));

		LoggerSwitcher.fine(LOG, LOGGER, () -> "Stats for " + path + ": " + this.stats);
	}

	@Override
	public int read(final ByteBuffer dst) throws IOException {
		if (!open) {
			throw new ClosedChannelException();
		}

		stats.startRead();
		try {
			return doRead(dst);
		} finally {
			stats.endRead();
		}
	}

	/**
	 * The actual reading algorithm.
	 *
	 * @param dst The target ByteBuffer
	 * @return The number of bytes read. -1 if EOF.
	 */
	protected int doRead(final ByteBuffer dst) {

		int read = 0;
		// Stops when dst is full or the end of the object is reached.
		while (dst.remaining() > 0 && position() < size()) {

			// Get the current part
			final ByteBuffer cPart = getCurrentPart();
			if(cPart == null) {
				return -1;
			}
			final int prevLimit = cPart.limit();
			final int prevRemaining = cPart.remaining();
			final int max = Math.min(dst.remaining(), prevRemaining);
			read += max;
			// The limit is narrowed because put(ByteBuffer) would overflow if the part had more
			// remaining bytes than dst.
			cPart.limit(cPart.position() + max);
			dst.put(cPart);
			currentPosition += max;
			assert cPart.position() == currentPosition;

			// dst filled mid-part: the limit is restored and the part stays current for the next
			// read.
			if (max != prevRemaining) {
				cPart.limit(prevLimit);
				break;
			} else if(position() < size()) {
				cPart.clear();
				this.bufferQueue.add(cPart);
				currentPart = null;
				currentOffset += partLength;
				currentPosition = 0;
			}
		}

		// -1 only when the read starts at the end; a read that reaches the end returns its count.
		if(position() == size() && read == 0){
			return -1;
		}
		return read;
	}

	/**
	 * Access the current part. If first call, schedule the download.
	 *
	 * @return the part allowing to continue reading
	 */
	protected ByteBuffer getCurrentPart() {
		ByteBuffer currentPartSnapshot = this.currentPart;
		if (null == currentPartSnapshot) {
			// The first part is scheduled lazily; later parts are scheduled as parts are taken, by
			// finished tasks, and by position().
			if (currentOffset == 0) {
				scheduleDownload();
			}

			// Wait for the result
			DownloadResult toprocess;
			try {
				// A missing future means the part was never scheduled; this fails with the offset
				// in the message instead of blocking.
				final Future<DownloadResult> future = Objects.requireNonNull(
						parts.get(currentOffset),
						() -> "No value for part " + currentOffset);
				final long iTime1 = System.nanoTime();
				// Blocks until the part is downloaded. A task failure arrives as
				// ExecutionException.
				toprocess = future.get();
				final long iTime2 = System.nanoTime();
				parts.remove(currentOffset);
				// The count before taking this part is recorded, giving the peak number of parts
				// waiting.
				stats.updateMaxFetchParts(availableParts.getAndDecrement());
				currentPartSnapshot = toprocess.data;
				// Resumes inside the part, for instance after a seek to its middle.
				currentPartSnapshot.position(currentPosition);
				final long durationInMicros = TimeUnit.NANOSECONDS.toMicros(iTime2 - iTime1);
				stats.addWaitingTime(durationInMicros);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new IxdaRoRuntimeException(this.label, e);
			} catch (ExecutionException e) {
				throw new IxdaRoRuntimeException("Error while downloading " + this.label, e);
			}

			this.currentPart = currentPartSnapshot;

			// Schedule download for next parts
			scheduleDownload();

			// Extension point
			beforeProcess(toprocess);

		}
		return currentPartSnapshot;

	}

	/**
	 * Placeholder for pre-processing a buffer.
	 *
	 * @param r The download result
	 */
	protected void beforeProcess(DownloadResult r) {
		// can be implemented by sub-classes
	}

	protected abstract ADownloadTask createTask(long offset, int length);

	/**
	 * Schedule the download tasks by adding the parts into the {@link #parts} map.
	 */
	protected void scheduleDownload() {
		this.stats.markStartUsage();
		synchronized (this.scheduleLock) {
			// Working threads are the scheduled parts minus those finished but not yet taken.
			long workingThreads = parts.size() - availableParts.get();
			long prefetchedParts = parts.size();
			// can be improved by having a counter and not stopping the loop but that gives us the maximum number of parts in memory
			while (open && offsetsToDownload.hasNext() && workingThreads < threadCount && prefetchedParts < prefetchedPartsLimit) {
				final int prevSize = parts.size();
				doScheduleDownload(offsetsToDownload.next());
				final int nextSize = parts.size();
				// computeIfAbsent may find the offset already scheduled by position(); the
				// counters then stay unchanged.
				if (nextSize > prevSize) {
					workingThreads += 1;
					prefetchedParts += 1;
				}
			}
		}
	}

	/**
	 * Schedule the download at the provided offset, unless it is already scheduled.
	 *
	 * @param offset The offset to download on the target
	 * @return the future result of the download of that part
	 */
	protected Future<DownloadResult> doScheduleDownload(long offset) {
		// The last part is shorter: length 10, parts of 4, offset 8 gives 2. The result never
		// exceeds partLength, so the int cast cannot overflow.
		final int downloadLength = (int) Math.min(partLength, globalLength - offset);
		return this.parts.computeIfAbsent(offset, o -> {
			ADownloadTask t = this.createTask(o, downloadLength);
			// The future yields the task's own DownloadResult, and any exception from run is
			// stored in it.
			return executorService.submit(t, t.getResult());
		});
	}

	@Override
	public int write(final ByteBuffer src) {
		throw new UnsupportedOperationException("Cannot write");
	}

	@Override
	public SeekableByteChannel truncate(final long size) {
		throw new UnsupportedOperationException("Cannot write");
	}

	/**
	 * Download result holding the data.
	 */
	public class DownloadResult {

		protected final ByteBuffer data;

		/**
		 * Time that it took to download the data, in milliseconds.
		 */
		protected volatile long timeMs = Long.MIN_VALUE;

		public DownloadResult(final int length) {
			// Reuses a released buffer. Tasks always ask for partLength, so every pooled buffer is
			// large enough for any part.
			var bb = bufferQueue.poll();
			if (bb != null) {
				if (bb.capacity() < length) {
					throw new IxdaRoRuntimeException("Buffer capacity is too small.");
				}
				this.data = bb;
			} else {
				this.data = ByteBuffer.allocate(length);
			}
		}

		public ByteBuffer getData() {
			return this.data;
		}

		public long getDownloadTime() {
			return this.timeMs;
		}

		protected void setDownloadTime(long iTimeMs) {
			this.timeMs = iTimeMs;
			AConcurrentlyFetchingChannel.this.stats.addDownloadTime(iTimeMs);
		}
	}

	/**
	 * Implementation of a runnable that downloads the provided entity part.
	 */
	protected abstract class ADownloadTask implements Runnable {

		protected final long offset;
		protected final int length;
		protected final DownloadResult result;

		/**
		 * Constructor.
		 *
		 * @param offset Offset of the download
		 * @param length Length requested in the download
		 */
		protected ADownloadTask(final long offset, final int length) {
			this.offset = offset;
			this.length = length;
			// initialize buffer
			this.result = new DownloadResult(AConcurrentlyFetchingChannel.this.partLength);
		}

		/**
		 * Launch the download task and retrieve the resources.
		 */
		@Override
		public void run() {

			// Once a task has failed, queued tasks fail without any network call.
			if(taskFailure.get()) {
				throw new IxdaRoRuntimeException(
						"Stopping task due to earlier failure in the channel: " + AConcurrentlyFetchingChannel.this.label);
			}

			try {

				// Download
				final long startStamp = System.nanoTime();
				this.download(result.data);
				final long endStamp = System.nanoTime();
				this.result.setDownloadTime(TimeUnit.NANOSECONDS.toMillis(endStamp - startStamp));
				this.afterDownload();

			} catch(Throwable t) {
				// Set before rethrowing, so the other tasks stop early.
				taskFailure.set(true);
				// allow bubble up for Errors, but force FutureTask to store exceptions.
				if(t instanceof Error err) {
					throw err;
				} else {
					String msg = String.format(
							"Error while downloading (offset=%d, length=%d) of %s",
							offset,
							length,
							AConcurrentlyFetchingChannel.this.label);
					throw new IxdaRoRuntimeException(msg, t);
				}
			}
		}

		/**
		 * Download the selected part.
		 *
		 * @param buffer ByteBuffer where we will place the downloaded data
		 */
		protected abstract void download(ByteBuffer buffer);

		/**
		 * @return the data that has been downloaded.
		 */
		protected DownloadResult getResult() {
			return this.result;
		}

		/**
		 * Code to execute after download. Invoked only if download succeeded.
		 */
		protected void afterDownload() {

			// Prepare the buffer for reading
			this.result.data.flip();
			// Counted before scheduling, so the next scheduleDownload treats this thread as free.
			availableParts.incrementAndGet();
			scheduleDownload();
		}
	}
}
