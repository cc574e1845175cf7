package com.ixdaro.source.parquet.api;

import com.ixdaro.source.common.api.report.IMessageHandler;

import java.util.concurrent.ExecutorService;
import java.util.regex.Pattern;

/** Builds {@link IParquetParser Parquet parsers}. */
public interface IParquetParserBuilder {

	/** Only the files whose path matches the pattern are parsed. */
	IParquetParserBuilder withPattern(Pattern pattern);

	/** The handler notified of the parsing of each file. */
	IParquetParserBuilder withMessageHandler(IMessageHandler<String> messageHandler);

	/** The number of files parsed at once by the executor the parser creates. */
	IParquetParserBuilder withNumberOfThreads(int numberOfThreads);

	/** The executor parsing the files, which the parser does not shut down. */
	IParquetParserBuilder withExecutorService(ExecutorService executorService);

	/** Reads the files by batches of the given number of rows. */
	IParquetParserBuilder withBatchSize(int batchSize);

	/** Reads the files row by row. */
	IParquetParserBuilder nonBatched();

	/** The factory of the readers of the files. */
	IParquetParserBuilder withReaderFactory(IParquetReaderFactory factory);

	/**
	 * The parser is AutoCloseable and should be closed once parsing ends.
	 */
	IParquetParser build();
}
