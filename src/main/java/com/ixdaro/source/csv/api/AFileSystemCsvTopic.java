package com.ixdaro.source.csv.api;

import com.ixdaro.source.common.api.IWatcher;
import com.ixdaro.source.common.api.IWatcherService;

import jakarta.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.WatchEvent;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

/**
 * CSV topic over files of the local file system, kept up to date by polling or by an
 * {@link IWatcherService}.
 */
public abstract class AFileSystemCsvTopic extends ACsvTopic<Path> implements IWatcher {

	/** Optional matcher of the accepted files, on their path relative to the listed directory. */
	@Nullable
	protected final PathMatcher blobMatcher;

	/** Optional watcher service notifying this topic of the file changes. */
	@Nullable
	private final IWatcherService watcherService;

	/**
	 * Constructs a topic updated by a watcher service.
	 *
	 * @param topic topic name
	 * @param configuration parser configuration
	 * @param blobMatcher optional matcher on the relative paths of the files
	 * @param watcherService optional watcher service for real-time updates
	 */
	@SuppressWarnings("removal")
	protected AFileSystemCsvTopic(
		final String topic,
		final ICsvParserConfiguration configuration,
		@Nullable final PathMatcher blobMatcher,
		final IWatcherService watcherService) {
		// A polling delay of 0 is passed because this topic gets its updates through process,
		// called by the watcher service.
		super(topic, configuration, 0);
		this.blobMatcher = blobMatcher;
		this.watcherService = watcherService;
	}

	/**
	 * Constructs a topic updated by polling.
	 *
	 * @param topic topic name
	 * @param configuration parser configuration
	 * @param blobMatcher optional matcher on the relative paths of the files
	 * @param pollingDelayInMs delay between two scans, in milliseconds
	 */
	@SuppressWarnings("removal")
	protected AFileSystemCsvTopic(
		final String topic,
		final ICsvParserConfiguration configuration,
		@Nullable final PathMatcher blobMatcher,
		final int pollingDelayInMs) {
		// The watcher service stays null here, so reset has nothing to unregister.
		super(topic, configuration, pollingDelayInMs);
		this.blobMatcher = blobMatcher;
		this.watcherService = null;
	}

	/** @return the watcher service of this topic, {@code null} when it polls */
	@Nullable
	protected IWatcherService getWatcherService() {
		return this.watcherService;
	}

	/** Resets the topic, as {@link ACsvTopic#reset()}, and unregisters it from its watcher service if any. */
	@Override
	public void reset() {
		// The base reset runs before unregistering. The watcher service is null for a polling
		// topic, so the check below is required.
		super.reset();
		if (this.watcherService != null) {
			this.watcherService.unregister(this);
		}
	}

	/**
	 * Adds the regular files of the directory and its sub-directories that the matcher accepts.
	 *
	 * @param state the set to complete
	 * @param directory the directory to list
	 * @throws IOException if the directory cannot be listed
	 */
	protected void addToInitialState(final Set<Path> state, final Path directory) throws IOException {
		// Files.walk returns a stream that holds directory handles open, so it must be closed by
		// this try-with-resources. The walk also yields the directory itself and every
		// sub-directory; the regular-file filter drops those.
		try (final Stream<Path> files = Files.walk(directory)) {
			files.filter(Files::isRegularFile)
				.filter(file -> this.blobMatcher == null || this.blobMatcher.matches(directory.relativize(file)))
				.forEach(state::add);
		}
	}

	/** @return the last modification time of the file, 0 if the file is gone */
	@Override
	public long getLastModifiedTime(final Path file) {
		try {
			// Any IOException, e.g. a file removed between listing and this call, yields 0 instead
			// of propagating.
			return Files.getLastModifiedTime(file).toMillis();
		} catch (final IOException e) {
			return 0;
		}
	}

	@Override
	protected ICsvDataProvider<Path> createCsvDataProvider(final Path file, final ResourceStatus status) {
		// The provider captures the file and status given here. Each getInputStream call opens a
		// new stream that the caller must close.
		return new ICsvDataProvider<>() {

			@Override
			public Path getIdentifier() {
				return file;
			}

			@Override
			public ResourceStatus getStatus() {
				return status;
			}

			@Override
			public InputStream getInputStream() throws IOException {
				return Files.newInputStream(file);
			}

			@Override
			public String toString() {
				return status + " " + file;
			}
		};
	}

	/** Records the changes of the watched files and notifies the listeners, as {@link #differentialReload()}. */
	@Override
	public void process(final Path watchedDirectory, final List<WatchEvent<?>> events) {
		// The events and the watched directory are ignored: every notification triggers a full
		// differential reload.
		differentialReload();
	}
}
