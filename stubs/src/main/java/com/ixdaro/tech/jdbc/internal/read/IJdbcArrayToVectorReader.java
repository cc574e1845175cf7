/* Stand-in for the core library's JDBC array readers: the real interface is not in this project. */
package com.ixdaro.tech.jdbc.internal.read;

/** Reads a column value holding an array into a vector. */
public interface IJdbcArrayToVectorReader {

	/** The vector of the value, {@code null} for a null value. */
	Object read(Object value);
}
