package com.ixdaro.cloud.common.internal.fetch.impl;

/** Statistics of the use of a concurrently fetching channel, telling where time is spent. */
public class FetchStatistics {

	/** Maximum number of downloaded parts waiting to be read. */
	protected long maxFetchedParts;

	/** Time the reads waited for downloads, in microseconds. */
	private long waitingTimeMicros;

	/** Time spent downloading, all parts together, in milliseconds. */
	private long downloadTimeMs;

	/** Time spent in reads, in nanoseconds. */
	private long readTimeNanos;

	private long readCount;

	private long readStart;

	private long usageStart;

	private long usageEnd;

	/** Marks the first use of the channel. */
	public synchronized void markStartUsage() {
		// Only the first call records the start, so the usage spans from the first use to the last
		// markEndUsage.
		if (this.usageStart == 0) {
			this.usageStart = System.nanoTime();
		}
	}

	/** Marks the end of the use of the channel. */
	public synchronized void markEndUsage() {
		this.usageEnd = System.nanoTime();
	}

	public synchronized void startRead() {
		this.readStart = System.nanoTime();
	}

	public synchronized void endRead() {
		// Must follow startRead. Only one start is kept, so a second startRead before this call
		// would restart the measure of the read.
		this.readTimeNanos += System.nanoTime() - this.readStart;
		this.readCount++;
	}

	public synchronized void updateMaxFetchParts(final long fetchedParts) {
		this.maxFetchedParts = Math.max(this.maxFetchedParts, fetchedParts);
	}

	public synchronized void addWaitingTime(final long micros) {
		this.waitingTimeMicros += micros;
	}

	public synchronized void addDownloadTime(final long millis) {
		this.downloadTimeMs += millis;
	}

	public synchronized long getWaitingTimeMs() {
		// Integer division truncates: 1999 microseconds give 1 ms.
		return this.waitingTimeMicros / 1000;
	}

	@Override
	public synchronized String toString() {
		// The usage is meaningful only once both markStartUsage and markEndUsage have been called.
		return "FetchStatistics [usage=" + (this.usageEnd - this.usageStart) / 1_000_000 + "ms, reads=" + this.readCount
				+ ", readTime=" + this.readTimeNanos / 1_000_000 + "ms, waitingTime=" + getWaitingTimeMs()
				+ "ms, downloadTime=" + this.downloadTimeMs + "ms, maxFetchedParts=" + this.maxFetchedParts + "]";
	}
}
