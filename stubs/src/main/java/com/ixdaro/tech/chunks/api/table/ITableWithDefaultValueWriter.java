/* Stand-in for the core library's table writers: the real interface is not in this project. */
package com.ixdaro.tech.chunks.api.table;

/** Writes the values of a table by row and field, or the default value of the field. */
public interface ITableWithDefaultValueWriter {

	void write(int row, int field, Object value);

	void writeBoolean(int row, int field, boolean value);

	void writeInt(int row, int field, int value);

	void writeLong(int row, int field, long value);

	void writeFloat(int row, int field, float value);

	void writeDouble(int row, int field, double value);

	/** Writes the default value of the field. */
	void writeDefault(int row, int field);
}
