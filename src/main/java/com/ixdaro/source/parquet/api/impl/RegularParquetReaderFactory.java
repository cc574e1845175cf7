package com.ixdaro.source.parquet.api.impl;

import com.ixdaro.source.parquet.api.IParquetReader;
import com.ixdaro.source.parquet.api.IParquetReaderFactory;
import com.ixdaro.source.parquet.api.IParquetRecord;
import com.ixdaro.source.parquet.private_.impl.RegularParquetReader;

import java.io.IOException;

import org.apache.parquet.conf.ParquetConfiguration;
import org.apache.parquet.hadoop.ParquetReader;
import org.apache.parquet.hadoop.api.ReadSupport;
import org.apache.parquet.io.InputFile;

/**
 * An {@link IParquetReaderFactory} that creates {@link IParquetReader parquet readers} that parse
 * records one-by-one, built on Parquet's {@link ParquetReader}.
 *
 * <p>If no {@link ReadSupport read support} is provided, the default one of the
 * {@link ParquetReader.Builder builder} is used.
 *
 * @see BatchedParquetReaderFactory
 */
public final class RegularParquetReaderFactory implements IParquetReaderFactory {
	/**
	 * Builds a reader on the provided {@link InputFile}, overriding
	 * {@link ParquetReader.Builder#getReadSupport()} to use the provided read support when it is
	 * not {@code null}.
	 *
	 * @param inputFile The file to read.
	 * @param readSupport The read support to use, or {@code null} for the default one.
	 * @param conf Hint to Parquet.
	 * @return A valid {@link IParquetReader} which builds on Parquet's.
	 * @throws IOException Thrown by Parquet's file reader.
	 */
	@Override
	public IParquetReader<IParquetRecord> create(
		final InputFile inputFile,
		final ReadSupport<IParquetRecord> readSupport,
		final ParquetConfiguration conf
	) throws IOException {
		// Overriding getReadSupport in an anonymous builder is how a caller-supplied read support
		// reaches the reader built below.
		final ParquetReader.Builder<IParquetRecord> builder =
			new ParquetReader.Builder<IParquetRecord>(inputFile) {
				@Override
				protected ReadSupport<IParquetRecord> getReadSupport() {
					// A null read support falls back to the builder's own default rather than
					// failing.
					return readSupport == null ? super.getReadSupport() : readSupport;
				}
			};
		// The configuration must be set before build(), which opens the file and can throw
		// IOException.
		return new RegularParquetReader<>(builder.withConf(conf).build());
	}
}
