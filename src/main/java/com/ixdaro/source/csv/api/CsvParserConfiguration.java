package com.ixdaro.source.csv.api;

import com.ixdaro.database.internal.LoggerSwitcher;
import com.ixdaro.source.common.api.SourceLoggerConstants;
import com.ixdaro.source.csv.internal.parser.CsvParserConfigurationUtil;

import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Configuration of how a CSV file is parsed.
 *
 */
public final class CsvParserConfiguration
	implements ICsvParserConfiguration, IFileParserConfiguration {

	/** Only available for backwards compatibility, use {@link #LOGGER} instead. */
	private static final Logger OLD_LOGGER = Logger.getLogger(CsvParserConfiguration.class.getName());

	/** See {@link SourceLoggerConstants#CSV_LOGGER}. */
	private static final Logger LOGGER = SourceLoggerConstants.CSV_LOGGER;

	/** Character encoding to use when parsing input. */
	private Charset charset;

	/** Number of lines skipped (kept out) before actual data starts. */
	private int numberSkippedLines;

	/** Number of columns to parse. */
	private int columnCount;

	/**
	 * Whether to accept rows that have more columns than expected (e.g. {@link #columnCount}):
	 * <ul>
	 * <li>If `true`, additional columns are ignored,
	 * <li>If `false`, an exception is thrown.
	 * </ul>
	 */
	private boolean acceptOverflowingLines;

	/**
	 * Whether to accept rows that have fewer columns than expected:
	 * <ul>
	 * <li>If `true`, missing columns are `null`,
	 * <li>If `false`, an exception is thrown.
	 * </ul>
	 */
	private boolean acceptIncompleteLines;

	/** Column separator, not always ','. */
	private char separator;

	/**
	 * If `true` (default) parses characters between quotes (double-quotes) as column values. If
	 * `false` parses all characters between separators (no special value for double-quotes).
	 */
	private boolean processQuotes = true;

	/** Column names by column index. */
	private Map<Integer, String> columns;

	/** {@link ICsvParserConfigPolicy} to follow when parsing files. */
	private ICsvParserConfigPolicy policy;

	/**
	 * Constructor with a {@link ICsvParserConfigPolicy} to use when parsing.
	 *
	 * @param charset character encoding used to parse the input
	 * @param separator column separator (not always a comma)
	 * @param columnCount number of columns to parse
	 * @param acceptIncompleteLines whether lines can have fewer columns than expected
	 *        ({@link #columnCount}).
	 * @param acceptOverflowingLines whether lines can have more columns than expected
	 *        ({@link #columnCount}).
	 * @param numberSkippedLines number of lines skipped (kept out) before actual data starts
	 * @param columnNames column names
	 *
	 * @deprecated use CsvParserConfigurationBuilder instead
	 */
	@Deprecated(since = "6.1.1", forRemoval = true)
	public CsvParserConfiguration(
		final Charset charset,
		final char separator,
		final int columnCount,
		final boolean acceptIncompleteLines,
		final boolean acceptOverflowingLines,
		final int numberSkippedLines,
		final ICsvParserConfigPolicy policy,
		final Map<Integer, String> columnNames) {
		// This deprecated constructor keeps the given policy but always enables quote processing.
		this(
			charset,
			separator,
			columnCount,
			acceptIncompleteLines,
			acceptOverflowingLines,
			numberSkippedLines,
			policy,
			columnNames,
			true);
	}

	/**
	 * Default Constructor, without column names.
	 *
	 * @deprecated use CsvParserConfigurationBuilder instead
	 */
	@Deprecated(since = "6.1.1", forRemoval = true)
	public CsvParserConfiguration() {
		// A column count of 0 and null columns, with the defaults of the int constructor.
		this(0);
	}

	/**
	 * Constructs an instance with default settings and no column names.
	 *
	 * @param columnCount number of columns to parse
	 * @deprecated use CsvParserConfigurationBuilder instead
	 */
	@Deprecated(since = "6.1.1", forRemoval = true)
	public CsvParserConfiguration(final int columnCount) {
		// The defaults are the platform charset, a comma, incomplete lines accepted, overflowing
		// lines rejected, no skipped line and null columns. The policy comes from the 7-argument
		// constructor as a NoRestrictionCsvParserConfigPolicy.
		this(
			Charset.defaultCharset(),
			',',
			columnCount,
			true,
			false,
			0,
			null);
	}

	/**
	 * Constructs an instance with default settings.
	 *
	 * @param columnNames column names (i.e fields), this determines the {@link #columnCount}
	 * @deprecated use CsvParserConfigurationBuilder instead
	 */
	@Deprecated(since = "6.1.1", forRemoval = true)
	public CsvParserConfiguration(final List<String> columnNames) {
		// The column count is the list size. A null list throws NullPointerException here.
		this(
			Charset.defaultCharset(),
			',',
			columnNames.size(),
			true,
			false,
			0,
			CsvParserConfigurationUtil.toMap(columnNames));
	}

	/**
	 * Constructs an instance with default settings.
	 *
	 * @param columnMapping column names by columns indices
	 * @deprecated use CsvParserConfigurationBuilder instead
	 */
	@Deprecated(since = "6.1.1", forRemoval = true)
	public CsvParserConfiguration(final Map<Integer, String> columnMapping) {
		// The column count is the number of entries, not the highest index plus one, e.g. {0:"a",
		// 5:"b"} gives a count of 2.
		this(
			Charset.defaultCharset(),
			',',
			columnMapping.size(),
			true,
			false,
			0,
			columnMapping);
	}

	/**
	 * Smashup of all constructors, this one sets everything
	 *
	 * @deprecated use CsvParserConfigurationBuilder instead
	 */
	@Deprecated(since = "6.1.1", forRemoval = true)
	public CsvParserConfiguration(
		final Charset charset,
		final char separator,
		final int columnCount,
		final boolean acceptIncompleteLines,
		final boolean acceptOverflowingLines,
		final int numberSkippedLines,
		final Map<Integer, String> columns) {
		// Every deprecated path without an explicit policy ends with a new
		// NoRestrictionCsvParserConfigPolicy.
		this(
			charset,
			separator,
			columnCount,
			acceptIncompleteLines,
			acceptOverflowingLines,
			numberSkippedLines,
			new NoRestrictionCsvParserConfigPolicy(),
			columns);
	}

	/** Smashup of all constructors, this one sets everything */
	private CsvParserConfiguration(
		final Charset charset,
		final char separator,
		final int columnCount,
		final boolean acceptIncompleteLines,
		final boolean acceptOverflowingLines,
		final int numberSkippedLines,
		final ICsvParserConfigPolicy policy,
		final Map<Integer, String> columns,
		final boolean processQuotes) {
		this.charset = charset;
		this.numberSkippedLines = numberSkippedLines;
		// This assignment overrides the field initializer of true.
		this.processQuotes = processQuotes;
		this.columnCount = columnCount;
		this.acceptIncompleteLines = acceptIncompleteLines;
		this.acceptOverflowingLines = acceptOverflowingLines;
		this.separator = separator;
		this.policy = policy;
		// Validation runs before the assignment, so a map with an empty name is never stored. A
		// null map passes.
		validateColumns(columns);
		this.columns = columns;
	}

	/**
	 * Ordered {@link List} to {@link Map index mapping}
	 *
	 * @param columnNames column names
	 * @return Mapping from 0-based column index to column name
	 * @deprecated public only because of backwards compatibility
	 * @see CsvParserConfigurationUtil#toMap(List)
	 */
	@Deprecated(since = "6.1.1", forRemoval = true)
	public static Map<Integer, String> toMap(final List<String> columnNames) {
		return CsvParserConfigurationUtil.toMap(columnNames);
	}

	@Override
	public Charset getCharset() {
		return this.charset;
	}

	@Override
	public char getSeparator() {
		return this.separator;
	}

	@Override
	public int getColumnCount() {
		return this.columnCount;
	}

	@Override
	public boolean getAcceptOverflowingLines() {
		return this.acceptOverflowingLines;
	}

	@Override
	public boolean getAcceptIncompleteLines() {
		return this.acceptIncompleteLines;
	}

	@Override
	public Map<Integer, String> getColumns() {
		return this.columns;
	}

	@Override
	public void setColumnCount(final int columnCount) {
		this.columnCount = columnCount;
	}

	@Override
	public void setSeparator(final char separator) {
		this.separator = separator;
	}

	@Override
	public void setAcceptOverflowingLines(final boolean acceptOverflowingLines) {
		this.acceptOverflowingLines = acceptOverflowingLines;
	}

	@Override
	public void setAcceptIncompleteLines(final boolean accept) {
		this.acceptIncompleteLines = accept;
	}

	@Override
	public void setNumberSkippedLines(final int numberSkippedLines) {
		this.numberSkippedLines = numberSkippedLines;
	}

	@Override
	public ICsvParserConfigPolicy getParserPolicy() {
		return this.policy;
	}

	@Override
	public void setParserPolicy(final ICsvParserConfigPolicy policy) {
		this.policy = policy;
	}

	/**
	 * @deprecated avoid setting the columns after construction
	 */
	@Deprecated(since = "6.1.1", forRemoval = true)
	public void setColumns(final Map<Integer, String> columns) {
		// Validation comes first, so on failure the previous columns stay in place.
		validateColumns(columns);
		this.columns = columns;
	}

	/** @throws IllegalArgumentException if columns contain an empty column name */
	private static void validateColumns(final Map<Integer, String> columns) {
		// Only exactly empty names are rejected; blank names such as " " pass. Positions are
		// reported 1-based, e.g. empty names at keys 0 and 2 give "1,3".
		if (columns != null && columns.containsValue("")) {
			final String emptyColumns = columns.entrySet().stream().filter(e -> "".equals(e.getValue()))
				.map(e -> Integer.valueOf(e.getKey() + 1).toString())
				.collect(Collectors.joining(","));
			throw new IllegalArgumentException(
				"An empty column name was detected at position(s) " + emptyColumns + " of a file when configuring the CSV parser."
					+ " Empty column names in the " + CsvParserConfiguration.class.getSimpleName() + " are not allowed.");
		}
	}

	@Override
	public void setProcessQuotes(final boolean processQuotes) {
		this.processQuotes = processQuotes;
	}

	@Override
	public boolean getProcessQuotes() {
		return processQuotes;
	}

	@Override
	public int getNumberSkippedLines() {
		return this.numberSkippedLines;
	}

	@Override
	public void setCharset(final Charset charset) {
		this.charset = charset;
	}

	/** @deprecated use charset instead */
	@Deprecated(since = "6.1.1", forRemoval = true)
	public void setCharsetName(final String charsetName) {
		// Never sets a null charset: an unknown name falls back to the platform default.
		final Charset charset = createCharset(charsetName);
		this.setCharset(charset);
	}

	/** @deprecated use charset instead */
	@Deprecated(since = "6.1.1", forRemoval = true)
	public Charset createCharset(final String charsetName) {
		Charset tempCharset = null;
		// A null name silently selects the platform default, with no log.
		if (charsetName == null) {

			tempCharset = Charset.defaultCharset();
		} else {
			try {
				// An illegal or unsupported name throws here. It is logged at fine level and
				// leaves tempCharset null.
				tempCharset = Charset.forName(charsetName);
			} catch (final Exception e) {
				LoggerSwitcher.fine(
					OLD_LOGGER,
					LOGGER,
					() -> "Cannot find requested charset '" + charsetName + "'",
					e);
			}
		}
		// tempCharset is only null after a failed lookup. The warning lists the available charsets
		// before falling back to the platform default.
		if (tempCharset == null) {
			LoggerSwitcher.warning(
				OLD_LOGGER,
				LOGGER,
				() -> Charset.availableCharsets().toString());
			tempCharset = Charset.defaultCharset();
		}
		return tempCharset;
	}

	/**
	 * @return {@link CsvParserConfigurationBuilder builder} initialized with the current values of
	 *         this instance.
	 */
	public CsvParserConfigurationBuilder toBuilder() {
		// The parser policy is not copied. build() always installs a new
		// NoRestrictionCsvParserConfigPolicy, so a policy set through setParserPolicy is lost on a
		// round trip.
		return new CsvParserConfigurationBuilder(this.columns, this.columnCount)
			.charset(this.charset)
			.separator(this.separator)
			.acceptOverflowingLines(this.acceptOverflowingLines)
			.acceptIncompleteLines(this.acceptIncompleteLines)
			.numberSkippedLines(this.numberSkippedLines)
			.processQuotes(this.processQuotes);
	}

	/**
	 * Starts a {@link CsvParserConfigurationBuilder build sequence}.
	 *
	 * <p>
	 * The following <b>Builder Pattern</b> demonstrates an example of the configuration building.
	 *
	 * <pre>{@code
	 * CsvParserConfigurationBuilder configurationBuilder = builder()
	 * 	.withColumnCount(data.attributesCount())
	 * 	.charset(Charset.forName("UTF-16"))
	 * 	.separator('|')
	 * 	.acceptOverflowingLines(true)
	 * 	.acceptIncompleteLines(true)
	 * 	.processQuotes(false)
	 * 	.numberSkippedLines(4);
	 * }</pre>
	 */
	public static CsvParserConfigurationBuilderExpectingColumnInfo builder() {
		// The first step forces the column information to be chosen before any other setting.
		return new CsvParserConfigurationBuilderExpectingColumnInfo();
	}

	/** First step of a sequence to build an immutable {@link CsvParserConfiguration}. */
	public static final class CsvParserConfigurationBuilderExpectingColumnInfo {

		private CsvParserConfigurationBuilderExpectingColumnInfo() {
			super();
		}

		/**
		 * Specifies the {@link ICsvParserConfiguration#getColumnCount() number of columns} to use.
		 */
		public CsvParserConfigurationBuilder withColumnCount(final int columnCount) {
			// The columns stay null; only the count is set.
			return new CsvParserConfigurationBuilder(columnCount);
		}

		/**
		 * Column names.
		 *
		 * @param columnNames names array for each column (i.e fields), this determines the
		 *        {@link ICsvParserConfiguration#getColumnCount() column count}
		 */
		public CsvParserConfigurationBuilder withColumnNames(final List<String> columnNames) {
			return new CsvParserConfigurationBuilder(columnNames);
		}

		/**
		 * @param mapping column names by columns indices
		 */
		public CsvParserConfigurationBuilder withColumnNamesMapping(final Map<Integer, String> mapping) {
			// The count is the mapping size, so indices beyond it are not reflected in the count.
			return new CsvParserConfigurationBuilder(mapping);
		}
	}

	/** Immutable {@link CsvParserConfiguration} builder. */
	public static final class CsvParserConfigurationBuilder {

		/** Default character encoding. */
		public static final Charset DEFAULT_CHARSET = Charset.defaultCharset();

		/** Default handling of rows with too many columns. */
		public static final boolean DEFAULT_ACCEPT_OVERFLOWING_LINES = false;

		/** Default handling of rows with not enough columns. */
		public static final boolean DEFAULT_ACCEPT_INCOMPLETE_LINES = true;

		/** Default parsing of double-quotes. */
		public static final boolean DEFAULT_PROCESS_QUOTES = true;

		/** Default CSV column separator. */
		public static final char DEFAULT_SEPARATOR = ',';

		/** Default number of CSV file header lines that should be ignored. */
		public static final int DEFAULT_LINES_SKIPPED = 0;

		/** @see ICsvParserConfiguration#getColumns() Column names per index. */
		private final Map<Integer, String> columns;

		/** @see ICsvParserConfiguration#getColumnCount() */
		private final int columnCount;

		/** @see ICsvParserConfiguration#getCharset() Character encoding. */
		private Charset charset = DEFAULT_CHARSET;

		/** @see ICsvParserConfiguration#getNumberSkippedLines() Header size. */
		private int startLineIndex = DEFAULT_LINES_SKIPPED;

		/** @see ICsvParserConfiguration#getAcceptOverflowingLines() */
		private boolean acceptOverflowingLines = DEFAULT_ACCEPT_OVERFLOWING_LINES;

		/** @see ICsvParserConfiguration#getAcceptIncompleteLines() */
		private boolean acceptIncompleteLines = DEFAULT_ACCEPT_INCOMPLETE_LINES;

		/** @see ICsvParserConfiguration#getProcessQuotes() */
		private boolean processQuotes = DEFAULT_PROCESS_QUOTES;

		/** @see ICsvParserConfiguration#getSeparator() */
		private char separator = DEFAULT_SEPARATOR;

		/** Initialize a builder to start hydrating a new configuration. */
		private CsvParserConfigurationBuilder(final Map<Integer, String> columnNames, final int columnCount) {
			// columnNames may be null when only a column count was given.
			this.columnCount = columnCount;
			this.columns = columnNames;
		}

		/** Initialize a builder to start hydrating a new configuration. */
		private CsvParserConfigurationBuilder(final int columnCount) {
			this(null, columnCount);
		}

		/** Initialize a builder to start hydrating a new configuration. */
		private CsvParserConfigurationBuilder(final List<String> columnNames) {
			this(CsvParserConfigurationUtil.toMap(columnNames));
		}

		/** Initialize a builder to start hydrating a new configuration. */
		private CsvParserConfigurationBuilder(final Map<Integer, String> columnNames) {
			// The count is the map size. A null map throws NullPointerException here.
			this(columnNames, columnNames.size());
		}

		public CsvParserConfigurationBuilder charset(final Charset charset) {
			this.charset = charset;
			return this;
		}

		public CsvParserConfigurationBuilder separator(final char separator) {
			this.separator = separator;
			return this;
		}

		public CsvParserConfigurationBuilder acceptOverflowingLines(final boolean acceptOverflowingLines) {
			this.acceptOverflowingLines = acceptOverflowingLines;
			return this;
		}

		public CsvParserConfigurationBuilder acceptIncompleteLines(final boolean accept) {
			this.acceptIncompleteLines = accept;
			return this;
		}

		public CsvParserConfigurationBuilder numberSkippedLines(final int nb) {
			this.startLineIndex = nb;
			return this;
		}

		public CsvParserConfigurationBuilder processQuotes(final boolean processQuotes) {
			this.processQuotes = processQuotes;
			return this;
		}

		/** {@link NoRestrictionCsvParserConfigPolicy} is used by default when parsing files. */
		public CsvParserConfiguration build() {
			// Each build creates a new configuration with its own policy instance, so the builder
			// can be reused. The columns map is passed as is, not copied.
			return new CsvParserConfiguration(
				charset,
				separator,
				columnCount,
				acceptIncompleteLines,
				acceptOverflowingLines,
				startLineIndex,
				new NoRestrictionCsvParserConfigPolicy(),
				columns,
				processQuotes);
		}
	}
}
