/* Stand-in for the core library's internal property names: the real class is not in this project. */
package com.ixdaro.tech.core.internal.properties;

/** Names of the internal system properties read through the property registry. */
public final class IxdaRoInternalProperty {

	private IxdaRoInternalProperty() {}

	/** Number of threads appending the rows of a JDBC topic. */
	public static final String JDBC_SOURCE_THREAD_NUMBER = "ixdaro.jdbc.source.thread.number";
}
