package com.ixdaro.source.parquet.api;

import java.io.IOException;

import org.apache.parquet.conf.ParquetConfiguration;
import org.apache.parquet.hadoop.api.ReadSupport;
import org.apache.parquet.io.InputFile;

/** Creates the readers of the records of Parquet files. */
public interface IParquetReaderFactory {

	/**
	 * @param inputFile The file to read.
	 * @param readSupport The read support materializing the records.
	 * @param conf The Parquet configuration.
	 * @return a reader of the records of the file
	 */
	IParquetReader<IParquetRecord> create(
			InputFile inputFile, ReadSupport<IParquetRecord> readSupport, ParquetConfiguration conf) throws IOException;
}
