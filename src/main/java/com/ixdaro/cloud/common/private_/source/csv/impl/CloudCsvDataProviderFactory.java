package com.ixdaro.cloud.common.private_.source.csv.impl;

import com.ixdaro.cloud.common.api.CloudFetchingConfig;
import com.ixdaro.cloud.common.api.entity.ICloudEntity;
import com.ixdaro.cloud.common.api.entity.ICloudEntityPath;
import com.ixdaro.cloud.common.api.source.csv.ICloudCsvDataProviderFactory;
import com.ixdaro.cloud.common.internal.fetch.impl.AConcurrentlyFetchingChannel;
import com.ixdaro.source.csv.api.ACsvTopic;
import com.ixdaro.source.csv.api.ICsvDataProvider;
import com.ixdaro.tech.concurrency.internal.util.NamedThreadFactory;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.nio.channels.Channels;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Creates data providers reading the content of cloud objects through a concurrently fetching channel.
 *
 * @param <E> the type of the objects
 */
public class CloudCsvDataProviderFactory<E extends ICloudEntity> implements ICloudCsvDataProviderFactory<E> {

	/** Constructor of the channel, taking the object path, the fetching configuration and the download executor. */
	private final Constructor<? extends AConcurrentlyFetchingChannel<E>> channelConstructor;

	private final CloudFetchingConfig config;

	/** Executor of the downloads. */
	private final ExecutorService executorService;

	/**
	 * @param channelClass the class of the channels reading the objects
	 * @param config the configuration of the downloads
	 */
	public CloudCsvDataProviderFactory(
			final Class<? extends AConcurrentlyFetchingChannel<E>> channelClass, final CloudFetchingConfig config) {
		// getConstructor finds only a public constructor with exactly these parameter types. It is
		// looked up once here, so a bad channel class fails at construction rather than at the
		// first read.
		try {
			this.channelConstructor =
					channelClass.getConstructor(ICloudEntityPath.class, CloudFetchingConfig.class, ExecutorService.class);
		} catch (final NoSuchMethodException e) {
			throw new IllegalArgumentException(channelClass + " has no (path, config, executor) constructor", e);
		}
		this.config = config;
		// The pool has a fixed size of config.getThreads() threads. Its queue is unbounded, so
		// download tasks wait there rather than being rejected.
		final ThreadPoolExecutor executor = new ThreadPoolExecutor(config.getThreads(), config.getThreads(), 1, TimeUnit.MINUTES,
				new LinkedBlockingQueue<>(), new NamedThreadFactory("cloud-csv-download"));
		// Nothing shuts the pool down: its threads end once idle
		executor.allowCoreThreadTimeOut(true);
		this.executorService = executor;
	}

	@Override
	public ICsvDataProvider<ICloudEntityPath<E>> createDataProvider(
			final ICloudEntityPath<E> path, final ACsvTopic.ResourceStatus status) {
		return new ICsvDataProvider<>() {

			@Override
			public ICloudEntityPath<E> getIdentifier() {
				return path;
			}

			@Override
			public ACsvTopic.ResourceStatus getStatus() {
				return status;
			}

			@Override
			public InputStream getInputStream() throws IOException {
				try {
					// Each call creates a new channel, so each stream downloads the object again.
					// All channels of this factory share one executor. Closing the returned stream
					// closes the channel.
					return Channels.newInputStream(channelConstructor.newInstance(path, config, executorService));
				} catch (final ReflectiveOperationException e) {
					// Failures of the channel constructor reach here wrapped in
					// InvocationTargetException. They are rethrown as IOException, the only
					// checked exception this method may throw.
					throw new IOException("Could not open a channel over " + path, e);
				}
			}

			@Override
			public String toString() {
				return status + " " + path;
			}
		};
	}
}
