/* Stand-in for the core library's records: the real interface is not in this project. */
package com.ixdaro.tech.records.api;

/** Reads the fields of a record. */
public interface IRecordReader {

	Object read(int field);

	boolean readBoolean(int field);

	int readInt(int field);

	long readLong(int field);

	float readFloat(int field);

	double readDouble(int field);
}
