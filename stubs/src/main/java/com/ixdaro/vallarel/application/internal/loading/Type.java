/* Stand-in for the application's field types: the real application is not in this project. */
package com.ixdaro.vallarel.application.internal.loading;

import com.ixdaro.tech.chunks.api.types.ContentType;
import com.ixdaro.tech.chunks.api.types.IFieldType;
import com.ixdaro.tech.chunks.api.types.Types;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Arrays;

/** The types of the fields of the tables, with their database type codes. */
public enum Type implements IFieldType {
	BOOLEAN(ContentType.BOOLEAN, Types.TYPE_BOOLEAN, boolean.class),
	NULLABLE_BOOLEAN(ContentType.BOOLEAN, Types.createType(Types.CONTENT_BOOLEAN, false, true, false, false, false), Boolean.class),
	NULLABLE_INTEGER(ContentType.INTEGER, Types.TYPE_INT_NULLABLE, Integer.class),
	NULLABLE_LONG(ContentType.LONG, Types.TYPE_LONG_NULLABLE, Long.class),
	NULLABLE_FLOAT(ContentType.FLOAT, Types.TYPE_FLOAT_NULLABLE, Float.class),
	NULLABLE_DOUBLE(ContentType.DOUBLE, Types.TYPE_DOUBLE_NULLABLE, Double.class),
	STRING(ContentType.STRING, Types.TYPE_STRING_NULLABLE, String.class),
	OBJECT(ContentType.OBJECT, Types.TYPE_OBJECT, Object.class),
	LOCAL_DATE(ContentType.OBJECT, Types.TYPE_OBJECT, LocalDate.class),
	LOCAL_DATE_TIME(ContentType.OBJECT, Types.TYPE_OBJECT, LocalDateTime.class),
	INTEGER_ARRAY(ContentType.INTEGER_ARRAY, Types.createType(Types.CONTENT_INT, true, true, false, false, false), int[].class),
	LONG_ARRAY(ContentType.LONG_ARRAY, Types.createType(Types.CONTENT_LONG, true, true, false, false, false), long[].class),
	FLOAT_ARRAY(ContentType.FLOAT_ARRAY, Types.createType(Types.CONTENT_FLOAT, true, true, false, false, false), float[].class),
	DOUBLE_ARRAY(ContentType.DOUBLE_ARRAY, Types.createType(Types.CONTENT_DOUBLE, true, true, false, false, false), double[].class),
	OBJECT_ARRAY(ContentType.OBJECT_ARRAY, Types.TYPE_OBJECT_ARRAY, Object[].class);

	private final ContentType contentType;

	private final int dataType;

	private final Class<?> dataClass;

	Type(final ContentType contentType, final int dataType, final Class<?> dataClass) {
		this.contentType = contentType;
		this.dataType = dataType;
		this.dataClass = dataClass;
	}

	/** @return the type of a database type code: the first of the same code, else of the same content */
	public static Type of(final int dataType) {
		return Arrays.stream(values()).filter(type -> type.dataType == dataType).findFirst()
				.orElseGet(() -> Arrays.stream(values())
						.filter(type -> Types.getContentType(type.dataType) == Types.getContentType(dataType)
								&& Types.isArray(type.dataType) == Types.isArray(dataType))
						.findFirst().orElse(OBJECT));
	}

	public ContentType getContentType() {
		return contentType;
	}

	@Override
	public Class<?> getDataClass() {
		return dataClass;
	}

	public boolean isArray() {
		return dataClass.isArray();
	}

	@Override
	public int getUndictionarizedDataType() {
		return dataType;
	}

	/** The name of the parser of the values of this type. */
	public String getParser() {
		return name().toLowerCase();
	}
}
