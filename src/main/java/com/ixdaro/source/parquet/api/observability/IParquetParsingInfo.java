package com.ixdaro.source.parquet.api.observability;

import com.ixdaro.source.common.api.report.IPublicationInfo;

import java.time.Duration;
import java.time.Instant;
import java.util.List;

/**
 * Information about a Parquet file parsing to report to the user.
 */
public interface IParquetParsingInfo extends IPublicationInfo {
	/**
	 * Returns the number of bytes in the parsed Parquet file.
	 *
	 * @return A number of bytes.
	 */
	long getByteCount();

	/**
	 * Returns the number of records parsed from the Parquet file.
	 *
	 * @return A number of records.
	 */
	long getRecordCount();

	/**
	 * Returns the time at which the parsing was initiated.
	 *
	 * @return A time.
	 */
	Instant getCreationTime();

	/**
	 * Returns the total time to process the parsed Parquet file.
	 *
	 * @return A duration.
	 */
	Duration getElapsedTime();

	/**
	 * Returns the total time spent working on processing this Parquet file.
	 *
	 * @return A duration.
	 */
	Duration getAggregatedTime();

	/**
	 * Returns the total time spent reading from the Parquet file.
	 *
	 * @return A duration.
	 */
	Duration getAggregatedReadingTime();

	/**
	 * Returns the total time spent parsing the data read from the Parquet file.
	 *
	 * @return A duration.
	 */
	Duration getAggregatedParsingTime();

	/**
	 * Returns the total time spent publishing parsed data read from the Parquet file.
	 *
	 * @return A duration.
	 */
	Duration getAggregatedPublicationTime();

	/**
	 * Returns the list of exceptions that happened during the parsing.
	 *
	 * @return A list of exceptions that happened during the parsing.
	 */
	List<Throwable> getExceptions();
}
