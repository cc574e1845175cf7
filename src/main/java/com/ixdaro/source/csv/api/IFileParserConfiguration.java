package com.ixdaro.source.csv.api;

import java.nio.charset.Charset;

/** Configuration of how a file is parsed. */
public interface IFileParserConfiguration {

	/** Character encoding of the file. */
	Charset getCharset();

	/** Number of lines skipped (kept out) before actual data starts. */
	int getNumberSkippedLines();

	/**
	 * Sets how many lines at the top of the file are kept out of the data.
	 */
	void setNumberSkippedLines(int numberSkippedLines);

	void setCharset(Charset charset);
}
