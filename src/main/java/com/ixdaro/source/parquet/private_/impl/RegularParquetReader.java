package com.ixdaro.source.parquet.private_.impl;

import com.ixdaro.source.parquet.api.IParquetReader;

import java.io.IOException;

import org.apache.parquet.hadoop.ParquetReader;

/**
 * A {@link IParquetReader} reading the records one by one with Parquet's {@link ParquetReader}.
 *
 * @param <T> the type of the records
 */
public class RegularParquetReader<T> implements IParquetReader<T> {

  private final ParquetReader<T> reader;

  /** @param reader The Parquet reader. */
  public RegularParquetReader(final ParquetReader<T> reader) {
    this.reader = reader;
  }

  @Override
  public T read() throws IOException {
    // Returns null once the file has no more records.
    return this.reader.read();
  }

  @Override
  public void close() throws IOException {
    // Closing releases the file being read.
    this.reader.close();
  }
}
