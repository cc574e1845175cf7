package com.ixdaro.source.csv.api;

import com.ixdaro.database.internal.LoggerSwitcher;
import com.ixdaro.source.common.api.SourceLoggerConstants;
import com.ixdaro.tech.core.internal.log.MessageUtil;

import java.nio.charset.Charset;
import java.util.logging.Logger;

/**
 * Configuration of how a file is parsed.
 *
 */
@Deprecated(since = "6.1.1", forRemoval = true)
public class FileParserConfiguration implements IFileParserConfiguration {

	/** Only available for backwards compatibility, use {@link #LOGGER} instead. */
	private static final Logger OLD_LOGGER = Logger.getLogger(FileParserConfiguration.class.getName());

	/** See {@link SourceLoggerConstants#CSV_LOGGER}. */
	private static final Logger LOGGER = SourceLoggerConstants.CSV_LOGGER;

	/** Number of lines skipped (kept out) before actual data starts. */
	protected int numberSkippedLines;

	/** Character encoding to use when parsing input. */
	protected Charset charset;

	/** Constructor with default values. */
	public FileParserConfiguration() {
		this(Charset.defaultCharset(), 0);
	}

	/**
	 * Constructor with specified defaults.
	 *
	 * @param charset character encoding used to parse the input
	 * @param numberSkippedLines number of lines skipped (kept out) before actual data starts
	 */
	public FileParserConfiguration(final Charset charset, final int numberSkippedLines) {
		this.numberSkippedLines = numberSkippedLines;
		this.charset = charset;
	}

	@Override
	public Charset getCharset() {
		return this.charset;
	}

	@Override
	public int getNumberSkippedLines() {
		return this.numberSkippedLines;
	}

	@Override
	public void setNumberSkippedLines(final int nb) {
		this.numberSkippedLines = nb;
	}

	@Override
	public void setCharset(final Charset charset) {
		this.charset = charset;
	}

	/** Sets the charset from its name. */
	public void setCharsetName(final String charsetName) {
		final Charset charset = createCharset(charsetName);
		this.setCharset(charset);
	}

	/** Resolves a charset name, falling back to the default charset. */
	public Charset createCharset(final String charsetName) {
		Charset tempCharset = null;
		if (charsetName == null) {

			tempCharset = Charset.defaultCharset();
		} else {
			try {
				tempCharset = Charset.forName(charsetName);
			} catch (final Exception e) {
				LoggerSwitcher.fine(
					OLD_LOGGER,
					LOGGER,
					() -> "Cannot find requested charset '" + charsetName + "'",
					e);
			}
		}
		if (tempCharset == null) {
			LoggerSwitcher.warning(
				OLD_LOGGER,
				LOGGER,
				() -> MessageUtil.formMessage(
					"Charset is undefined. Automatically switching to default Charset ({0}). Available "
							+ "Charset are : {1}.",
					new Object[] {
						Charset.defaultCharset().name(),
						Charset.availableCharsets().toString()}));
			tempCharset = Charset.defaultCharset();
		}
		return tempCharset;
	}
}
