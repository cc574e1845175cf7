package com.ixdaro.source.csv.api;

import java.util.Map;

/** Configuration of how a CSV file is parsed. */
public interface ICsvParserConfiguration extends IFileParserConfiguration {

	/** Column separator. */
	char getSeparator();

	/** Number of columns to parse. */
	int getColumnCount();

	/** Whether rows with more columns than expected are accepted. */
	boolean getAcceptOverflowingLines();

	/** Whether rows with fewer columns than expected are accepted. */
	boolean getAcceptIncompleteLines();

	/** Column names by 0-based column index. */
	Map<Integer, String> getColumns();

	/**
	 * Sets how many columns each row is parsed into. Rows with more or fewer columns are kept or
	 * dropped according to the two accept flags below.
	 */
	void setColumnCount(int columnCount);

	void setSeparator(char separator);

	void setAcceptOverflowingLines(boolean acceptOverflowingLines);

	void setAcceptIncompleteLines(boolean acceptIncompleteLines);

	/** Policy followed when parsing files. */
	ICsvParserConfigPolicy getParserPolicy();

	/**
	 * Sets the policy checked when parsing files. The no-restriction policy accepts every
	 * configuration.
	 */
	void setParserPolicy(ICsvParserConfigPolicy policy);

	void setProcessQuotes(boolean processQuotes);

	/** Whether characters between double quotes are parsed as one column value. */
	boolean getProcessQuotes();
}
