/* Stand-in for the core library's JDBC type matching: the real class is not in this project. */
package com.ixdaro.tech.jdbc.internal.types;

import com.ixdaro.tech.chunks.api.types.IFieldType;
import com.ixdaro.tech.chunks.api.types.Types;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;

/** Matches the JDBC types of columns with Java types. */
public final class TypeMatcher {

	private TypeMatcher() {}

	/**
	 * A Java type and its type code.
	 *
	 * @param getDataClass the Java class of the values
	 * @param getUndictionarizedDataType the type code of the values
	 */
	private record JavaType(Class<?> getDataClass, int getUndictionarizedDataType) implements IFieldType {}

	/** @return the Java type of the values of a scalar (non-array) column */
	public static IFieldType inferScalarType(final ExternalFieldDescriptor descriptor) {
		return switch (descriptor.getJdbcType()) {
			case BOOLEAN, BIT -> new JavaType(Boolean.class, Types.createType(Types.CONTENT_BOOLEAN, false, true, false, false, false));
			case TINYINT, SMALLINT, INTEGER -> new JavaType(Integer.class, Types.TYPE_INT_NULLABLE);
			case BIGINT -> new JavaType(Long.class, Types.TYPE_LONG_NULLABLE);
			case REAL -> new JavaType(Float.class, Types.TYPE_FLOAT_NULLABLE);
			case FLOAT, DOUBLE -> new JavaType(Double.class, Types.TYPE_DOUBLE_NULLABLE);
			case DECIMAL, NUMERIC -> new JavaType(BigDecimal.class, Types.TYPE_OBJECT);
			case CHAR, VARCHAR, LONGVARCHAR, NCHAR, NVARCHAR, LONGNVARCHAR, CLOB, NCLOB -> new JavaType(String.class, Types.TYPE_STRING_NULLABLE);
			case DATE -> new JavaType(LocalDate.class, Types.TYPE_OBJECT);
			case TIME -> new JavaType(LocalTime.class, Types.TYPE_OBJECT);
			case TIMESTAMP -> new JavaType(LocalDateTime.class, Types.TYPE_OBJECT);
			default -> new JavaType(Object.class, Types.TYPE_OBJECT);
		};
	}
}
