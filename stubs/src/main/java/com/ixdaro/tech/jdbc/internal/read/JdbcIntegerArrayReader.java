/* Stand-in for the core library's JDBC array readers: the real class is not in this project. */
package com.ixdaro.tech.jdbc.internal.read;

/** Reads a JDBC array column into a vector of ints. */
public class JdbcIntegerArrayReader implements IJdbcArrayToVectorReader {

	private final JdbcReaderUtils.ArrayWithOnlyNullBehavior behavior;

	public JdbcIntegerArrayReader(final JdbcReaderUtils.ArrayWithOnlyNullBehavior behavior) {
		this.behavior = behavior;
	}

	@Override
	public Object read(final Object value) {
		return JdbcReaderUtils.readJdbcArray(value, array -> JdbcReaderUtils.getIntArrayVector(array, behavior));
	}
}
