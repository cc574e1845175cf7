package com.ixdaro.source.parquet.api.parsers;

import com.ixdaro.source.parquet.api.IParquetParentContainer;

import org.apache.avro.Schema;
import org.apache.parquet.io.api.Converter;

/**
 * Describes a Parquet parser for a defined field.
 *
 * <p>Parsers are represented by {@link Converter}, as used by the Parquet library for record assemblage.
 */
public interface IParquetFieldParser {
	/**
	 * Returns an instance of the parser described by this class.
	 *
	 * @param parent The {@link IParquetParentContainer container into which the parser should be added}.
	 * @param schema The schema of the field.
	 * @return A parser.
	 */
	Converter getParser(IParquetParentContainer parent, Schema schema);

	/**
	 * Returns the output type of the parsed field.
	 *
	 * <p>This method will return {@code Object.class} if not overridden.
	 *
	 * @return A type.
	 */
	default Class<?> getOutputType() {
		// Callers get no narrower type than Object unless an implementation overrides this.
		return Object.class;
	}
}
