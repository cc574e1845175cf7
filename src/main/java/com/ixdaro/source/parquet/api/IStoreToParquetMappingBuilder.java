package com.ixdaro.source.parquet.api;

import com.ixdaro.source.common.api.IColumnCalculator;
import com.ixdaro.tech.core.api.function.FloatUnaryOperator;

import java.util.function.BiFunction;
import java.util.function.DoubleUnaryOperator;
import java.util.function.Function;
import java.util.function.IntUnaryOperator;
import java.util.function.LongUnaryOperator;

import org.apache.avro.Schema;

/** Builds {@link IStoreToParquetMapping mappings}, one store field after the other. */
public interface IStoreToParquetMappingBuilder {

	/** Starts the mapping of a store. */
	INamedStoreToParquetMappingBuilder onStore(String storeName);

	/** Builder of the mapping of a named store. */
	interface INamedStoreToParquetMappingBuilder {

		/** Starts the feeding of a store field. */
		IStoreFeedingBuilder feedStoreField(String field);

		/** The fields not fed explicitly are not fed by the Parquet fields of the same name. */
		INamedStoreToParquetMappingBuilder disableAutoComplete();

		IStoreToParquetMapping build();
	}

	/** Builder of the feeding of a store field. */
	interface IStoreFeedingBuilder {

		/** Feeds the field with a Parquet field. */
		INamedStoreToParquetMappingBuilder withParquetField(String parquetField);

		/** Feeds the field with a column calculator over the Parquet record. */
		@Deprecated
		INamedStoreToParquetMappingBuilder withLegacyColumnCalculator(IColumnCalculator<IParquetRecord> columnCalculator);

		/** Feeds the field with a calculator created from the schema of the file. */
		INamedStoreToParquetMappingBuilder mapToObject(Function<Schema, ? extends IParquetRecordToObject> columnCalculator);

		/** Feeds a double field with a calculator created from the schema of the file. */
		default INamedStoreToParquetMappingBuilder mapToDouble(
				final Function<Schema, IParquetRecordToObject.IParquetRecordToDouble> columnCalculator) {
			// This typed variant and the three below only narrow the calculator type at compile
			// time; all of them register through mapToObject.
			return mapToObject(columnCalculator);
		}

		/** Feeds a float field with a calculator created from the schema of the file. */
		default INamedStoreToParquetMappingBuilder mapToFloat(
				final Function<Schema, IParquetRecordToObject.IParquetRecordToFloat> columnCalculator) {
			return mapToObject(columnCalculator);
		}

		/** Feeds a long field with a calculator created from the schema of the file. */
		default INamedStoreToParquetMappingBuilder mapToLong(
				final Function<Schema, IParquetRecordToObject.IParquetRecordToLong> columnCalculator) {
			return mapToObject(columnCalculator);
		}

		/** Feeds an int field with a calculator created from the schema of the file. */
		default INamedStoreToParquetMappingBuilder mapToInt(
				final Function<Schema, IParquetRecordToObject.IParquetRecordToInteger> columnCalculator) {
			return mapToObject(columnCalculator);
		}

		/** Feeds the field with a function of one Parquet field. */
		IColumnCalculatorBuilder withColumnCalculator();
	}

	/** Builder of a calculator feeding a store field. */
	interface IColumnCalculatorBuilder {

		/**
		 * The store field is computed from this one Parquet field; the map method chosen next
		 * returns to the store builder.
		 */
		ISingleFieldColumnCalculatorBuilder fromSingleParquetField(String parquetField);
	}

	/** Builder of a function of one Parquet field; null values give the default value of the store field. */
	interface ISingleFieldColumnCalculatorBuilder {

		<T> INamedStoreToParquetMappingBuilder map(Function<T, ?> columnCalculator);

		/**
		 * The operator only sees primitive doubles; a null Parquet value gives the store field's
		 * default value instead of calling it.
		 */
		INamedStoreToParquetMappingBuilder mapDouble(DoubleUnaryOperator columnCalculator);

		/**
		 * The operator only sees primitive floats; a null Parquet value gives the default value
		 * without calling it.
		 */
		INamedStoreToParquetMappingBuilder mapFloat(FloatUnaryOperator columnCalculator);

		/**
		 * The operator only sees primitive longs; a null Parquet value gives the default value
		 * without calling it.
		 */
		INamedStoreToParquetMappingBuilder mapLong(LongUnaryOperator columnCalculator);

		/**
		 * The operator only sees primitive ints; a null Parquet value gives the default value
		 * without calling it.
		 */
		INamedStoreToParquetMappingBuilder mapInt(IntUnaryOperator columnCalculator);

		/** A function of the value, {@code null} included, and of the default value of the store field. */
		<P> INamedStoreToParquetMappingBuilder mapNullable(BiFunction<P, Object, ?> columnCalculator);
	}
}
