package com.ixdaro.source.parquet.api;

import java.io.Closeable;
import java.io.IOException;

/**
 * Reads the records of a Parquet file one by one.
 *
 * @param <T> the type of the records
 */
public interface IParquetReader<T> extends Closeable {

	/** @return the next record, {@code null} at the end of the file */
	T read() throws IOException;
}
