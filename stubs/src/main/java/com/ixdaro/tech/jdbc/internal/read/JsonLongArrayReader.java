/* Stand-in for the core library's JSON array readers: the real class is not in this project. */
package com.ixdaro.tech.jdbc.internal.read;

/** Reads a column holding a JSON array text into a vector of longs. */
public class JsonLongArrayReader implements IJdbcArrayToVectorReader {

	@Override
	public Object read(final Object value) {
		return JdbcReaderUtils.readJsonArray(value, long[].class);
	}
}
