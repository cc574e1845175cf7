package com.ixdaro.source.parquet.api.parsers;

/**
 * Provides access to parsers for Parquet fields.
 */
public interface IParquetFieldParsers {
	/**
	 * Returns the parser for the provided full field path.
	 * @param fullField A full field path.
	 * @return A Parquet field parser.
	 */
	IParquetFieldParser getParser(String fullField);
}
