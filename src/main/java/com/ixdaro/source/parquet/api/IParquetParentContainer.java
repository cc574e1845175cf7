package com.ixdaro.source.parquet.api;

/** Receives the values produced by a Parquet converter; a container overrides the methods of the values it takes. */
public interface IParquetParentContainer {

	/**
	 * Each method throws by default, so a converter that sends a value type the container does not
	 * override fails at once instead of losing the value.
	 */
	default void add(final Object value) {
		throw new UnsupportedOperationException("This container does not take objects");
	}

	default void addLong(final long value) {
		throw new UnsupportedOperationException("This container does not take longs");
	}

	default void addInt(final int value) {
		throw new UnsupportedOperationException("This container does not take ints");
	}

	default void addDouble(final double value) {
		throw new UnsupportedOperationException("This container does not take doubles");
	}

	default void addFloat(final float value) {
		throw new UnsupportedOperationException("This container does not take floats");
	}

	default void addBoolean(final boolean value) {
		throw new UnsupportedOperationException("This container does not take booleans");
	}
}
