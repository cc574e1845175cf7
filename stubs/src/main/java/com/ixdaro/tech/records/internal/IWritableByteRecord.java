/* Stand-in for the core library's records: the real interface is not in this project. */
package com.ixdaro.tech.records.internal;

import com.ixdaro.tech.records.api.IRecordReader;

/** A record whose fields can be written. */
public interface IWritableByteRecord extends IRecordReader {

	void write(int field, Object value);
}
