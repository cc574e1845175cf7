/* Stand-in for the core library's JDBC array reading helpers: the real class is not in this project. */
package com.ixdaro.tech.jdbc.internal.read;

import com.ixdaro.tech.chunks.api.vectors.ArrayVector;
import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.Array;
import java.sql.SQLException;
import java.util.function.Function;

/** Converts JDBC arrays and JSON arrays into primitive vectors. */
public final class JdbcReaderUtils {

	private static final ObjectMapper JSON = new ObjectMapper();

	/** What to do with an array whose elements are all {@code null}. */
	public enum ArrayWithOnlyNullBehavior {
		/** Refuse it. */
		THROW
	}

	private JdbcReaderUtils() {}

	public static IVector getIntArrayVector(final Array array, final ArrayWithOnlyNullBehavior behavior) throws SQLException {
		return toVector(array, int.class, Number::intValue);
	}

	public static IVector getLongArrayVector(final Array array, final ArrayWithOnlyNullBehavior behavior) throws SQLException {
		return toVector(array, long.class, Number::longValue);
	}

	public static IVector getFloatArrayVector(final Array array, final ArrayWithOnlyNullBehavior behavior) throws SQLException {
		return toVector(array, float.class, Number::floatValue);
	}

	public static IVector getDoubleArrayVector(final Array array, final ArrayWithOnlyNullBehavior behavior) throws SQLException {
		return toVector(array, double.class, Number::doubleValue);
	}

	/** Reads a JDBC array value ({@code null} stays {@code null}). */
	static IVector readJdbcArray(final Object value, final JdbcArrayReader reader) {
		try {
			return value == null ? null : reader.read((Array) value);
		} catch (final SQLException e) {
			throw new IxdaRoRuntimeException("Could not read the array " + value, e);
		}
	}

	/** Reads a JSON array text into a vector of the given primitive array class ({@code null} or blank gives {@code null}). */
	static IVector readJsonArray(final Object value, final Class<?> arrayClass) {
		if (value == null || value.toString().isBlank()) {
			return null;
		}
		try {
			return new ArrayVector(JSON.readValue(value.toString(), arrayClass));
		} catch (final Exception e) {
			throw new IxdaRoRuntimeException("Could not read the JSON array " + value, e);
		}
	}

	/** Reads a JDBC array. */
	@FunctionalInterface
	interface JdbcArrayReader {
		IVector read(Array array) throws SQLException;
	}

	private static IVector toVector(final Array array, final Class<?> componentType, final Function<Number, Object> converter)
			throws SQLException {
		final Object[] values = (Object[]) array.getArray();
		final Object result = java.lang.reflect.Array.newInstance(componentType, values.length);
		boolean onlyNulls = values.length > 0;
		for (int i = 0; i < values.length; i++) {
			if (values[i] != null) {
				java.lang.reflect.Array.set(result, i, converter.apply((Number) values[i]));
				onlyNulls = false;
			}
		}
		if (onlyNulls) {
			throw new SQLException("The array holds only null values");
		}
		return new ArrayVector(result);
	}
}
