package com.ixdaro.cloud.common.api;

import com.ixdaro.tech.numalib.api.PlatformUtil;

/**
 * Configuration of a concurrent file downloader.
 * <p>
 * Via the {@code threadCount} parameter, you can control how many threads will be used to download the parts of
 * the single remote file.
 * A part corresponds to a slice of the file of a certain number of bytes.
 * It is different from the size of the buffer used to read the file.
 * <p>
 * While this class is meant to be immutable, it allows the modification of its settings at runtime to adjust for
 * performance optimization.
 */
public final class CloudFetchingConfig {

	/**
	 * Default number of parallel downloads (based on available CPUs).
	 */
	public static final int DEFAULT_DOWNLOAD_THREADS = (int) Math.round(1.5 * PlatformUtil.getProcessorCount());

	/**
	 * Default part size of 8 MB.
	 */
	public static final int DEFAULT_PART_LENGTH = 8 << 20;

	/**
	 * These fields are not final only because the deprecated setters still change them after
	 * construction.
	 */
	private int threadCount;
	private int prefetchedPartsLimit;
	private int partLength;

	/** Deprecated. Use {@link #builder()} instead.
	 */
	@Deprecated(since = "6.1.1", forRemoval = true)
	public CloudFetchingConfig(int threadCount) {
		// Derived prefetch limit: 1000 minus the thread count, floored at 0. For example, 12
		// threads give 988, and 1000 or more threads give 0.
		this(threadCount, Math.max(1000 - threadCount, 0), DEFAULT_PART_LENGTH);
	}

	/** Deprecated. Use {@link #builder()} instead.
	 */
	@Deprecated(since = "6.1.1", forRemoval = true)
	public CloudFetchingConfig(int threadCount, int prefetchedPartsLimit, int partLength) {
		// Only the thread count is checked here; the prefetch limit and part length are stored as
		// given.
		if(threadCount <= 0) {
			throw new IllegalArgumentException("The number of download threads must be strictly positive");
		}
		this.threadCount = threadCount;
		this.prefetchedPartsLimit = prefetchedPartsLimit;
		this.partLength = partLength;
	}

	/**
	 * Opens a builder that creates a CloudFetchingConfig with default values.
	 *
	 * @return a builder whose settings are the default ones.
	 */
	public static CloudFetchingConfigBuilder builder() {
		return new CloudFetchingConfigBuilder();
	}

	/**
	 * @return the number of download threads used by the fetching channel.
	 */
	public int getThreads() {
		return threadCount;
	}

	/**
	 * Updates the number of download threads that will be created for subsequent downloads.
	 * The current download threads will not be updated.
	 *
	 * @param threadCount
	 * 		The number of threads.
	 *
	 * @deprecated since 6.1.1, for removal.
	 */
	@Deprecated(since = "6.1.1", forRemoval = true)
	public void setThreads(int threadCount) {
		this.threadCount = threadCount;
	}

	/**
	 * @return the maximum number of parts to be preloaded (i.e. downloaded in memory) by the {@link AConcurrentlyFetchingChannel}
	 * (subsequent parts to the current one read).<br>
	 * As these parts are being downloaded in parallel, the higher this value is, the higher the peak is as growth of the RSS
	 * during the download phase.
	 */
	public int getPrefetchedPartsLimit() {
		return this.prefetchedPartsLimit;
	}

	/**
	 * @param nPrefetchedPartsLimit new maximum number of multi-part objects to load
	 * @deprecated since 6.1.1, for removal.
	 */
	@Deprecated(since = "6.1.1", forRemoval = true)
	public void setPrefetchedPartsLimit(int nPrefetchedPartsLimit) {
		this.prefetchedPartsLimit = nPrefetchedPartsLimit;
	}

	/**
	 * @return the size (in bytes) of the parts (slices of the whole remote file) to be downloaded by the concurrent channel.
	 */
	public int getPartLength() {
		return partLength;
	}

	/**
	 * @param partLength new length (in bytes) of the parts that will be downloaded for the subsequent files.
	 * @deprecated since 6.1.1, for removal.
	 */
	@Deprecated(since = "6.1.1", forRemoval = true)
	public void setPartLength(int partLength) {
		this.partLength = partLength;
	}

	/**
	 * Builds {@link CloudFetchingConfig}s with default values.
	 */
	public static final class CloudFetchingConfigBuilder {

		/**
		 * Sentinel value: an explicit prefetchedPartsLimit(-1) looks the same as never setting it,
		 * and it is replaced by the derived default.
		 */
		private static final int NOT_SET = -1;

		private int threadCount = DEFAULT_DOWNLOAD_THREADS;
		private int prefetchedPartsLimit = NOT_SET;
		private int partLength = DEFAULT_PART_LENGTH;

		/**
		 * @param nThreads
		 * 		the number of download threads used by the fetching channel.
		 * @return the builder for chaining
		 */
		public CloudFetchingConfigBuilder downloadThreadCount(int nThreads){
			// Not checked here; a non-positive value fails only in build(), with
			// IllegalArgumentException.
			this.threadCount = nThreads;
			return this;
		}

		/**
		 * @param limit
		 * 		the maximum number of parts to be preloaded (i.e. downloaded in memory) by the {@link AConcurrentlyFetchingChannel}
		 * 		(subsequent parts to the current one read).
		 * @return the builder for chaining
		 */
		public CloudFetchingConfigBuilder prefetchedPartsLimit(int limit){
			this.prefetchedPartsLimit = limit;
			return this;
		}

		/**
		 * @param length
		 * 		the size (in bytes) of the parts (slices of the whole remote file) to be downloaded by the concurrent channel.
		 * @return the builder for chaining
		 */
		public CloudFetchingConfigBuilder partLength(int length){
			this.partLength = length;
			return this;
		}

		/**
		 * @return a new {@link CloudFetchingConfig} with the given settings.
		 */
		public CloudFetchingConfig build(){
			// The default is worked out from the thread count at build time, so setter order does
			// not matter. It is written back into the builder, though, so a later build() keeps
			// this value even if the thread count changes in between.
			if(prefetchedPartsLimit == NOT_SET){
				// old default setting when not specified by the user
				this.prefetchedPartsLimit = Math.max(1000 - this.threadCount, 0);
			}
			return new CloudFetchingConfig(this.threadCount, this.prefetchedPartsLimit, this.partLength);
		}
	}

}
