package com.ixdaro.source.csv.api;

import com.ixdaro.tech.core.api.ordering.IComparator;
import com.ixdaro.tech.core.api.properties.IxdaRoProperty;
import com.ixdaro.tech.core.api.properties.PropertyRegistry;
import com.ixdaro.tech.numalib.api.PlatformUtil;

import java.nio.file.Path;

import lombok.Getter;

/**
 * {@link com.ixdaro.source.common.api.ISource} configuration used to parse the files at the {@link DirectoryCsvTopic} and
 * {@link FileCsvTopic}.
 *
 */
public final class CsvSourceConfiguration<I> implements ICsvSourceConfiguration<I> {

	/** Number of threads created to parse files. */
	@Getter
	private final int parserThreads;

	/** Number of buffers used to receive files data. */
	@Getter
	private final int bufferSize;

	/**
	 * Whether the next file should be parsed only after the previous file has been fully
	 * added/removed in the cube.
	 */
	private final boolean synchronousMode;

	/** See {@link #getFileComparator()}. */
	@Getter
	private final IComparator<I> fileComparator;

	/**
	 * Whether parsing report is enabled for
	 * {@link AFileCsvTopic#getParsingIssuesReport() local files}.
	 *
	 * @see CsvParsingIssuesReport
	 */
	@Getter
	private final boolean parsingReportEnabled;

	/**
	 * Maximum number of {@link CsvParsingIssue anomalies} to retain per
	 * {@link AFileCsvTopic#getParsingIssuesReport() local file} when
	 * {@link #isParsingReportEnabled() report is enabled}.
	 */
	@Getter
	private final int maxParsingAnomaliesToReport;

	/**
	 * For binary backward compatibility.
	 *
	 * @deprecated since 6.1.1, call
	 *             {@link #builder()} instead
	 */
	@Deprecated(since = "6.1.1", forRemoval = true)
	public CsvSourceConfiguration(
		final int parserThreads,
		final int bufferSize,
		final boolean synchronousMode,
		final IComparator<I> fileComparator) {
		// The report defaults are read from PropertyRegistry on each call: disabled unless set,
		// with at most 1,000 anomalies.
		this(
			parserThreads,
			bufferSize,
			synchronousMode,
			fileComparator,
			PropertyRegistry.getBoolean(IxdaRoProperty.PARSING_REPORT_ENABLED, false),
			PropertyRegistry.getInteger(IxdaRoProperty.CSV_PARSING_REPORT_MAX_ANOMALIES, 1_000));
	}

	private CsvSourceConfiguration(
		final int parserThreads,
		final int bufferSize,
		final boolean synchronousMode,
		final IComparator<I> fileComparator,
		final boolean parsingReportEnabled,
		final int maxParsingAnomaliesToReport) {
		super();
		this.parserThreads = parserThreads;
		this.bufferSize = bufferSize;
		this.synchronousMode = synchronousMode;
		this.parsingReportEnabled = parsingReportEnabled;
		this.fileComparator = fileComparator;
		this.maxParsingAnomaliesToReport = maxParsingAnomaliesToReport;
	}

	@Override
	public boolean getSynchronousMode() {
		return this.synchronousMode;
	}

	/**
	 * @return {@link CsvSourceConfigurationBuilder Builder} to start a
	 *         {@link CsvSourceConfiguration CSV Source Configuration}.
	 */
	public static <I> CsvSourceConfigurationBuilder<I> builder() {
		return new CsvSourceConfigurationBuilder<>();
	}

	/**
	 * @return {@link CsvSourceConfigurationBuilder Builder} for local files topics to start a
	 *         {@link CsvSourceConfiguration CSV Source Configuration}.
	 */
	public static CsvSourceConfigurationBuilder<Path> builderForLocalFiles() {
		// This is the same builder, only typed on Path for local file topics.
		return new CsvSourceConfigurationBuilder<>();
	}

	/**
	 * @return {@link CsvSourceConfigurationBuilder builder} initialized with the current values of
	 *         this instance.
	 */
	public CsvSourceConfigurationBuilder<I> toBuilder() {
		// The order matters: maxParsingAnomalies forces the report on, so parsingReportEnabled
		// must come after it to keep a disabled report disabled.
		return CsvSourceConfiguration.<I>builder()
			.parserThreads(this.parserThreads)
			.bufferSize(this.bufferSize)
			.synchronousMode(this.synchronousMode)
			.fileComparator(this.fileComparator)
			.maxParsingAnomalies(this.maxParsingAnomaliesToReport)
			.parsingReportEnabled(this.parsingReportEnabled);
	}

	@Override
	public String toString() {
		// The file comparator and the anomaly limit are not printed.
		return "CSVSourceConfiguration{" +
			"parserThreads=" +
			parserThreads +
			"; " +
			"bufferSize=" +
			bufferSize +
			"; " +
			"synchronousMode=" +
			synchronousMode +
			"; " +
			"parsingReportEnabled=" +
			parsingReportEnabled +
			"}";
	}

	/** {@link CsvSourceConfiguration} builder. */
	public static final class CsvSourceConfigurationBuilder<I> {

		/** Default buffer size. */
		public static final int DEFAULT_BUFFER_SIZE = 64;

		/** Default number of threads used to parse CSV files. */
		public static final int DEFAULT_PARSER_THREADS =
			Math.max(2, Math.min(PlatformUtil.getProcessorCount() / 2, 8));

		/** @see #fileComparator(IComparator) Default is no comparator. */
		private IComparator<I> fileComparator = null;

		/** @see CsvSourceConfiguration#getSynchronousMode() Default is asynchronous mode. */
		private boolean synchronousMode = false;

		/** @see CsvSourceConfiguration#getBufferSize() Default buffer size. */
		private int bufferSize = DEFAULT_BUFFER_SIZE;

		/** @see CsvSourceConfiguration#getParserThreads() Default parser threads. */
		private int parserThreads = DEFAULT_PARSER_THREADS;

		/** @see CsvSourceConfiguration#isParsingReportEnabled() Default parsing report status. */
		private boolean parsingReportEnabled =
			PropertyRegistry.getBoolean(IxdaRoProperty.PARSING_REPORT_ENABLED, false);

		/**
		 * @see CsvSourceConfiguration#getMaxParsingAnomaliesToReport() Default maximum parsing
		 *      issues to report.
		 */
		private int maxParsingAnomalies =
			PropertyRegistry.getInteger(IxdaRoProperty.CSV_PARSING_REPORT_MAX_ANOMALIES, 1_000);

		/**
		 * Instantiated by {@link CsvSourceConfiguration#builder()} and
		 * {@link CsvSourceConfiguration#builderForLocalFiles()}.
		 *
		 * @deprecated public only because of backwards compatibility
		 */
		@Deprecated(since = "6.1.1", forRemoval = true)
		public CsvSourceConfigurationBuilder() {
			// The parsing report fields are initialized from PropertyRegistry when the builder is
			// created, not when build is called.
			super();
		}

		/** @see CsvSourceConfiguration#getFileComparator() */
		public CsvSourceConfigurationBuilder<I> fileComparator(final IComparator<I> fileComparator) {
			this.fileComparator = fileComparator;
			return this;
		}

		/** @see CsvSourceConfiguration#getParserThreads() */
		public CsvSourceConfigurationBuilder<I> parserThreads(final int parserThreads) {
			// This overrides DEFAULT_PARSER_THREADS, which is half the processor count clamped to
			// 2..8. For example, 12 processors give 6, 32 give 8 and 2 give 2.
			this.parserThreads = parserThreads;
			return this;
		}

		/** @see CsvSourceConfiguration#getBufferSize() */
		public CsvSourceConfigurationBuilder<I> bufferSize(final int bufferSize) {
			this.bufferSize = bufferSize;
			return this;
		}

		/** @see CsvSourceConfiguration#getSynchronousMode() */
		public CsvSourceConfigurationBuilder<I> synchronousMode(final boolean synchronousMode) {
			this.synchronousMode = synchronousMode;
			return this;
		}

		/** @see CsvSourceConfiguration#isParsingReportEnabled() */
		public CsvSourceConfigurationBuilder<I> parsingReportEnabled(final boolean parsingReportEnabled) {
			this.parsingReportEnabled = parsingReportEnabled;
			return this;
		}

		/**
		 * Sets new a limit and sets {@link CsvSourceConfiguration#isParsingReportEnabled() parsing issues
		 * report enabled} to {@code true}.
		 *
		 * @see CsvSourceConfiguration#getMaxParsingAnomaliesToReport()
		 */
		public CsvSourceConfigurationBuilder<I> maxParsingAnomalies(final int maxParsingAnomalies) {
			this.maxParsingAnomalies = maxParsingAnomalies;
			// Setting a limit turns the report on. A later parsingReportEnabled(false) can turn it
			// off again.
			this.parsingReportEnabled = true;
			return this;
		}

		public CsvSourceConfiguration<I> build() {
			// The comparator may be null, since the builder default is no comparator.
			return new CsvSourceConfiguration<>(
				this.parserThreads,
				this.bufferSize,
				this.synchronousMode,
				this.fileComparator,
				this.parsingReportEnabled,
				this.maxParsingAnomalies);
		}
	}
}
