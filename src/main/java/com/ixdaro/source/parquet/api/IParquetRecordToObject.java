/*
 * Lets a store field be computed from a Parquet record, either through the generic Object method
 * or through one of the typed sub-interfaces. Each typed default in the base interface calls
 * getValue and unboxes or converts its result. Each sub-interface turns this around: it makes one
 * primitive method abstract and routes getValue to it. A lambda then needs to implement only that
 * primitive method, and either entry point gives the same value. getOutputType reports the
 * primitive class a sub-interface produces, or Object for the base interface.
 */
package com.ixdaro.source.parquet.api;

/** Computes the value of a store field from a {@link IParquetRecord Parquet record}. */
@FunctionalInterface
public interface IParquetRecordToObject {

	/**
	 * @param record The Parquet record.
	 * @param defaultValue The default value of the store field.
	 * @return the value of the store field
	 */
	Object getValue(IParquetRecord record, Object defaultValue);

	/**
	 * The boxed default goes through getValue and the result is cast back, so a calculator used
	 * here must return a non-null Boolean; null fails on unboxing.
	 */
	default boolean getBooleanValue(final IParquetRecord record, final boolean defaultValue) {
		return (Boolean) getValue(record, defaultValue);
	}

	/**
	 * Any Number result is accepted and narrowed, so a Long result of 3_000_000_000L comes back as
	 * -1294967296.
	 */
	default int getIntValue(final IParquetRecord record, final int defaultValue) {
		return ((Number) getValue(record, defaultValue)).intValue();
	}

	default long getLongValue(final IParquetRecord record, final long defaultValue) {
		return ((Number) getValue(record, defaultValue)).longValue();
	}

	default float getFloatValue(final IParquetRecord record, final float defaultValue) {
		return ((Number) getValue(record, defaultValue)).floatValue();
	}

	default double getDoubleValue(final IParquetRecord record, final double defaultValue) {
		return ((Number) getValue(record, defaultValue)).doubleValue();
	}

	/**
	 * A null value stays null instead of becoming the text "null".
	 */
	default String getStringValue(final IParquetRecord record, final Object defaultValue) {
		final Object value = getValue(record, defaultValue);
		return value == null ? null : value.toString();
	}

	/** @return the class of the computed values */
	default Class<?> getOutputType() {
		return Object.class;
	}

	/** Computes a boolean store field. */
	@FunctionalInterface
	interface IParquetRecordToBoolean extends IParquetRecordToObject {

		/**
		 * Redeclared abstract so that getValue and getBooleanValue do not call each other forever,
		 * and so a lambda implements this method.
		 */
		@Override
		boolean getBooleanValue(IParquetRecord record, boolean defaultValue);

		/**
		 * Unboxes the Object default, so it must be a non-null Boolean.
		 */
		@Override
		default Object getValue(final IParquetRecord record, final Object defaultValue) {
			return getBooleanValue(record, (Boolean) defaultValue);
		}

		/**
		 * Reports the primitive class, not Boolean.class.
		 */
		@Override
		default Class<?> getOutputType() {
			return boolean.class;
		}
	}

	/** Computes an int store field. */
	@FunctionalInterface
	interface IParquetRecordToInteger extends IParquetRecordToObject {

		@Override
		int getIntValue(IParquetRecord record, int defaultValue);

		/**
		 * Any Number default is accepted and narrowed with intValue; a null default fails here.
		 */
		@Override
		default Object getValue(final IParquetRecord record, final Object defaultValue) {
			return getIntValue(record, ((Number) defaultValue).intValue());
		}

		@Override
		default Class<?> getOutputType() {
			return int.class;
		}
	}

	/** Computes a long store field. */
	@FunctionalInterface
	interface IParquetRecordToLong extends IParquetRecordToObject {

		@Override
		long getLongValue(IParquetRecord record, long defaultValue);

		/**
		 * Same bridge as the int case; an Integer default 5 is widened to 5L.
		 */
		@Override
		default Object getValue(final IParquetRecord record, final Object defaultValue) {
			return getLongValue(record, ((Number) defaultValue).longValue());
		}

		@Override
		default Class<?> getOutputType() {
			return long.class;
		}
	}

	/** Computes a float store field. */
	@FunctionalInterface
	interface IParquetRecordToFloat extends IParquetRecordToObject {

		@Override
		float getFloatValue(IParquetRecord record, float defaultValue);

		/**
		 * Any Number default is accepted and narrowed with floatValue.
		 */
		@Override
		default Object getValue(final IParquetRecord record, final Object defaultValue) {
			return getFloatValue(record, ((Number) defaultValue).floatValue());
		}

		@Override
		default Class<?> getOutputType() {
			return float.class;
		}
	}

	/** Computes a double store field. */
	@FunctionalInterface
	interface IParquetRecordToDouble extends IParquetRecordToObject {

		@Override
		double getDoubleValue(IParquetRecord record, double defaultValue);

		/**
		 * The last typed bridge; the Object default must be a non-null Number.
		 */
		@Override
		default Object getValue(final IParquetRecord record, final Object defaultValue) {
			return getDoubleValue(record, ((Number) defaultValue).doubleValue());
		}

		@Override
		default Class<?> getOutputType() {
			return double.class;
		}
	}
}
