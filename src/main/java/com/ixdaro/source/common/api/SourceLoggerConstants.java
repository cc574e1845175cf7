package com.ixdaro.source.common.api;

import java.util.logging.Logger;

import org.slf4j.LoggerFactory;

/**
 * Loggers shared by the sources, so that each module can toggle its own level.
 */
public final class SourceLoggerConstants {

	/** Logger of the common source framework. */
	public static final Logger COMMON_LOGGER = Logger.getLogger("com.ixdaro.source.common");

	/** Logger of the loading of sources into the datastore. */
	public static final Logger SOURCE_LOGGER = Logger.getLogger("com.ixdaro.source");

	/** Logger of the directory watchers. */
	public static final Logger WATCHER_LOGGER = Logger.getLogger("com.ixdaro.source.watcher");

	/** Logger of the CSV source. */
	public static final Logger CSV_LOGGER = Logger.getLogger("com.ixdaro.source.csv");

	/** Logger of the AWS cloud access. */
	public static final Logger AWS_LOGGER = Logger.getLogger("com.ixdaro.cloud.aws");

	/** Logger of the common cloud access. */
	public static final Logger CLOUD_COMMON_LOGGER = Logger.getLogger("com.ixdaro.cloud.common");

	/** Logger of the Parquet source. */
	public static final org.slf4j.Logger PARQUET_LOGGER = LoggerFactory.getLogger("com.ixdaro.source.parquet");

	/** Logger of the JDBC source. */
	public static final org.slf4j.Logger JDBC_LOGGER = LoggerFactory.getLogger("com.ixdaro.source.jdbc");

	/**
	 * This class holds constants only and is never instantiated. In java.util.logging,
	 * com.ixdaro.source is the parent of the common, watcher and CSV loggers, so a level set on it
	 * applies to them unless they set their own.
	 */
	private SourceLoggerConstants() {}
}
