package com.ixdaro.source.parquet.api;

import com.ixdaro.source.parquet.private_.impl.StoreToParquetMappingBuilder;

import java.util.Collection;

import org.apache.avro.Schema;
import org.jspecify.annotations.Nullable;

/** Tells how the fields of a store are fed from the fields of a Parquet file. */
public interface IStoreToParquetMapping {

	/** @return a builder of mappings */
	static IStoreToParquetMappingBuilder builder() {
		// Each call returns a new builder, so mappings built from separate calls share no builder
		// state.
		return new StoreToParquetMappingBuilder();
	}

	/**
	 * @param fieldName The name of a top-level field.
	 * @param schema The Avro schema of the Parquet file.
	 * @return the position of the field, -1 if the schema has no such field
	 */
	static int getIndexOfFieldNamed(final String fieldName, final Schema schema) {
		// A null name is treated as an unknown field and never reaches the schema lookup, so it
		// also gives -1.
		final Schema.Field field = fieldName == null ? null : schema.getField(fieldName);
		return field == null ? -1 : field.pos();
	}

	/** The fed store. */
	String getStoreName();

	/** The store fields fed explicitly. */
	Collection<String> getMappedStoreFields();

	/** @return the Parquet field feeding the store field, {@code null} if none */
	@Nullable
	String getParquetFieldName(String storeField, Schema schema);

	/** @return the calculator of the store field, {@code null} if it is fed by its Parquet field as it is */
	@Nullable
	IParquetRecordToObject getColumnCalculator(String storeField, Class<?> storeFieldType, Schema schema);
}
