package com.ixdaro.source.parquet.api.impl;

import com.ixdaro.source.parquet.api.IParquetReader;
import com.ixdaro.source.parquet.api.IParquetReaderFactory;
import com.ixdaro.source.parquet.api.IParquetRecord;
import com.ixdaro.source.parquet.private_.vectorized.impl.VectorizedParquetRecordReader;

import java.io.IOException;

import org.apache.parquet.conf.ParquetConfiguration;
import org.apache.parquet.hadoop.api.ReadSupport;
import org.apache.parquet.io.InputFile;

/**
 * An {@link IParquetReaderFactory} that creates {@link IParquetReader parquet readers} that parse
 * records by batches.
 *
 * <p>To configure this factory, use {@link BatchedParquetReaderFactory#BatchedParquetReaderFactory(int)}.
 * To use the default batch size of {@link #DEFAULT_BATCH_SIZE} (65,536 records),
 * use {@link BatchedParquetReaderFactory#BatchedParquetReaderFactory()}.
 *
 * @see RegularParquetReaderFactory
 */
public final class BatchedParquetReaderFactory implements IParquetReaderFactory {
	/** Default batch size to use if not provided at construction. */
	public static final int DEFAULT_BATCH_SIZE = 64 * 1024;

	private final int batchSize;

	/**
	 * Builds a factory that will create readers from this implementation with the default batch size
	 * {@link BatchedParquetReaderFactory#DEFAULT_BATCH_SIZE}.
	 */
	public BatchedParquetReaderFactory() {
		this(DEFAULT_BATCH_SIZE);
	}

	/**
	 * Builds a factory that will create readers from this implementation with the provided batch size.
	 * @param batchSize Maximum number of records in a batch.
	 */
	public BatchedParquetReaderFactory(final int batchSize) {
		// Stored as given with no range check, and handed unchanged to every reader this factory
		// creates.
		this.batchSize = batchSize;
	}

	@Override
	public IParquetReader<IParquetRecord> create(
			final InputFile inputFile,
			final ReadSupport<IParquetRecord> readSupport,
			final ParquetConfiguration conf
	) throws IOException {
		// Each call builds a new reader, so readers share only the batch size and no parsing
		// state.
		final VectorizedParquetRecordReader<IParquetRecord> reader = new VectorizedParquetRecordReader<>(batchSize);
		// The reader is initialized before it is returned, so callers get one ready to read. If
		// initialization throws, no reader is returned.
		reader.initialize(inputFile, readSupport, conf);
		return reader;
	}
}
