package com.ixdaro.source.parquet.private_;

import com.ixdaro.source.parquet.api.IParquetParentContainer;
import com.ixdaro.source.parquet.api.IStoreToParquetMapping;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import org.apache.avro.Schema;
import org.apache.parquet.io.api.Converter;
import org.jspecify.annotations.Nullable;

/**
 * Creates {@link Converter converters} for the fields of a parquet file.
 * <p>
 * The schema of the file is given to the factory through {@link #initialize(Schema)}. See {@link Schema}.
 */
public interface IParquetConverterFactory {

	/**
	 * Returns the mapping used by this converter.
	 *
	 * @return Mapping used by this converter.
	 */
	IStoreToParquetMapping getMapping();

	/**
	 * Returns the converter associated to the field described by {@code fieldSchema} at index
	 * {@code parquetFieldIndex}.
	 *
	 * @param parent A class in which the values returned by the converter will be added.
	 * @param fieldSchema The schema of the field.
	 * @param parquetFieldIndex The index of the field in the parquet schema.
	 * @return the converter for the given parameters, or {@code null} if this class does not handle this type for this
	 * 		field.
	 */
	@Nullable
	Converter getConverter(
		IParquetParentContainer parent,
		Schema fieldSchema,
		int parquetFieldIndex
	);

	/**
	 * Initializes this factory with the schema of the file.
	 *
	 * @param fileSchema The schema of the parquet file.
	 */
	void initialize(Schema fileSchema) throws IxdaRoRuntimeException;
}
