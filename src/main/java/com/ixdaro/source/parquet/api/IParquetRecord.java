package com.ixdaro.source.parquet.api;

/** A record of a Parquet file: the values of its top-level fields, by position. */
public interface IParquetRecord {

	/**
	 * Check isNull before calling a primitive getter, since a primitive getter cannot return null.
	 */
	boolean isNull(int field);

	Object get(int field);

	boolean getBoolean(int field);

	int getInt(int field);

	long getLong(int field);

	float getFloat(int field);

	double getDouble(int field);

	void put(int field, Object value);

	void putBoolean(int field, boolean value);

	void putInt(int field, int value);

	void putLong(int field, long value);

	void putFloat(int field, float value);

	void putDouble(int field, double value);
}
