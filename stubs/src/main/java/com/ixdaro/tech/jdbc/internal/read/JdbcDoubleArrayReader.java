/* Stand-in for the core library's JDBC array readers: the real class is not in this project. */
package com.ixdaro.tech.jdbc.internal.read;

/** Reads a JDBC array column into a vector of doubles. */
public class JdbcDoubleArrayReader implements IJdbcArrayToVectorReader {

	private final JdbcReaderUtils.ArrayWithOnlyNullBehavior behavior;

	public JdbcDoubleArrayReader(final JdbcReaderUtils.ArrayWithOnlyNullBehavior behavior) {
		this.behavior = behavior;
	}

	@Override
	public Object read(final Object value) {
		return JdbcReaderUtils.readJdbcArray(value, array -> JdbcReaderUtils.getDoubleArrayVector(array, behavior));
	}
}
