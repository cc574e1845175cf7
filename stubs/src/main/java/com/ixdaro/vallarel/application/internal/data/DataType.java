/* Stand-in for the application's data types: the real application is not in this project. */
package com.ixdaro.vallarel.application.internal.data;

/**
 * The type of the values of a column.
 *
 * @param dataClass the Java class of the values
 */
public record DataType(Class<?> dataClass) {

	public static DataType of(final Class<?> dataClass) {
		return new DataType(dataClass);
	}
}
