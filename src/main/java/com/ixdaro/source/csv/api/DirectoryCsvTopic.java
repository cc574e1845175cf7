package com.ixdaro.source.csv.api;

import com.ixdaro.database.internal.LoggerSwitcher;
import com.ixdaro.source.common.api.IWatcherService;
import com.ixdaro.source.common.api.SourceLoggerConstants;
import com.ixdaro.source.csv.private_.CsvTopicUtils;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import jakarta.annotation.Nullable;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Logger;

/**
 * CSV file {@link ITopic topic} defined by a directory: the {@link ITopic} will listen over file
 * changes in this directory.
 *
 * @see AFileSystemCsvTopic
 */
public class DirectoryCsvTopic extends AFileSystemCsvTopic {

	/** Only available for backwards compatibility, use {@link #LOGGER} instead. */
	private static final Logger OLD_LOGGER = Logger.getLogger(DirectoryCsvTopic.class.getName());

	/** See {@link SourceLoggerConstants#CSV_LOGGER}. */
	private static final Logger LOGGER = SourceLoggerConstants.CSV_LOGGER;

	/** Lookup directory for new files. */
	private final Path directory;

	/**
	 * Constructs a {@link DirectoryCsvTopic}.
	 *
	 * @param topic {@link ITopic#getName() topic name}.
	 * @param configuration parser {@link CsvParserConfiguration configuration}.
	 * @param directory {@link #directory directory} to process, must exist.
	 * @param blobMatcher optional {@link PathMatcher} on relative {@link Path}. This works like
	 *        {@link FileSystem#getPathMatcher(String)}: pattern meaning depends on the pattern
	 *        prefix.
	 * @param watcherService optional {@link IWatcherService} for real-time updates.
	 */
	public DirectoryCsvTopic(
		final String topic,
		final ICsvParserConfiguration configuration,
		final String directory,
		@Nullable final PathMatcher blobMatcher,
		final IWatcherService watcherService
		) {
		super(
			topic,
			configuration,
			blobMatcher,
			watcherService);
		this.directory = CsvTopicUtils.resolveDirectory(Paths.get(directory));
	}

	/**
	 * Constructs a {@link DirectoryCsvTopic}.
	 *
	 * @param topic {@link ITopic#getName() topic name}.
	 * @param configuration parser {@link CsvParserConfiguration configuration}.
	 * @param directory {@link #directory directory} to process, must exist.
	 * @param blobMatcher optional {@link PathMatcher} on relative {@link Path}. This works like
	 *        {@link FileSystem#getPathMatcher(String)}: pattern meaning depends on the pattern
	 *        prefix.
	 * @param watcherService optional {@link IWatcherService} for real-time updates.
	 */
	public DirectoryCsvTopic(
		final String topic,
		final ICsvParserConfiguration configuration,
		final Path directory,
		@Nullable final PathMatcher blobMatcher,
		final IWatcherService watcherService
		) {
		super(
			topic,
			configuration,
			blobMatcher,
			watcherService);
		this.directory = directory;
	}

	/**
	 * Constructs a {@link DirectoryCsvTopic}.
	 *
	 * @param topic {@link ITopic#getName() topic name}.
	 * @param configuration parser {@link CsvParserConfiguration configuration}.
	 * @param directory {@link #directory directory} to process, must exist.
	 * @param blobMatcher optional {@link PathMatcher} on relative {@link Path}. This works like
	 *        {@link FileSystem#getPathMatcher(String)}: pattern meaning depends on the pattern
	 *        prefix.
	 * @param pollingDelayInMs delay between scans of {@link #directory directory}, in milliseconds
	 */
	public DirectoryCsvTopic(
		final String topic,
		final ICsvParserConfiguration configuration,
		final Path directory,
		@Nullable final PathMatcher blobMatcher,
		final int pollingDelayInMs) {
		super(
			topic,
			configuration,
			blobMatcher,
			pollingDelayInMs);
		this.directory = directory;
	}

	/**
	 * Constructs a {@link DirectoryCsvTopic}.
	 *
	 * @param topic {@link ITopic#getName() topic name}.
	 * @param configuration parser {@link CsvParserConfiguration configuration}.
	 * @param directory {@link #directory directory} to process, must exist.
	 * @param blobMatcher optional {@link PathMatcher} on relative {@link Path}. This works like
	 *        {@link FileSystem#getPathMatcher(String)}: pattern meaning depends on the pattern
	 *        prefix.
	 * @param pollingDelayInMs delay between scans of {@link #directory directory}, in milliseconds
	 */
	public DirectoryCsvTopic(
		final String topic,
		final ICsvParserConfiguration configuration,
		final String directory,
		@Nullable final PathMatcher blobMatcher,
		final int pollingDelayInMs) {
		super(
			topic,
			configuration,
			blobMatcher,
			pollingDelayInMs);
		this.directory = CsvTopicUtils.resolveDirectory(Paths.get(directory));
	}

	@Override
	protected synchronized Set<Path> initialState() {
		LoggerSwitcher.fine(
			OLD_LOGGER, LOGGER, () -> "Building initial state for " + this);

		try {
			// Register for future changes
			final IWatcherService watcherService = getWatcherService();
			if (watcherService != null) {
				watcherService.registerAll(this, directory);
			}
			// Get the file list
			final Set<Path> initialState = new LinkedHashSet<>();
			addToInitialState(initialState, directory);

			return initialState.isEmpty() ? null : initialState;
		} catch (final IOException e) {
			throw new IxdaRoRuntimeException("Could not list the files in " + directory + ".", e);
		}
	}

	@Override
	public String toString() {
		return getClass().getSimpleName()
			+ " (topic="
			+ this.topic
			+ ", directory="
			+ this.directory
			+ ")";
	}
}
