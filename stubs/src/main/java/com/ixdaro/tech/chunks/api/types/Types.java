/* Stand-in for the core library's field type codes: the real class is not in this project. */
package com.ixdaro.tech.chunks.api.types;

/**
 * Field type codes: a content type (the low byte) and flags. The content codes are those the
 * Parquet parser writes by: 0 boolean, 48 int, 64 long, 80 float, 96 double, 144 String.
 */
public final class Types {

	public static final int CONTENT_BOOLEAN = 0;
	public static final int CONTENT_INT = 48;
	public static final int CONTENT_LONG = 64;
	public static final int CONTENT_FLOAT = 80;
	public static final int CONTENT_DOUBLE = 96;
	public static final int CONTENT_STRING = 144;
	public static final int CONTENT_OBJECT = 160;

	private static final int CONTENT_MASK = 0xFF;
	private static final int ARRAY = 1 << 8;
	private static final int NULLABLE = 1 << 9;
	private static final int EMPTY_STRING = 1 << 10;
	private static final int DICTIONARIZED = 1 << 11;
	private static final int PRIMITIVE = 1 << 12;

	public static final int TYPE_BOOLEAN = CONTENT_BOOLEAN;
	public static final int TYPE_INT_NULLABLE = CONTENT_INT | NULLABLE;
	public static final int TYPE_LONG_NULLABLE = CONTENT_LONG | NULLABLE;
	public static final int TYPE_FLOAT_NULLABLE = CONTENT_FLOAT | NULLABLE;
	public static final int TYPE_DOUBLE_NULLABLE = CONTENT_DOUBLE | NULLABLE;
	public static final int TYPE_STRING_NULLABLE = CONTENT_STRING | NULLABLE | EMPTY_STRING;
	public static final int TYPE_OBJECT = CONTENT_OBJECT | NULLABLE;
	public static final int TYPE_OBJECT_ARRAY = CONTENT_OBJECT | ARRAY | NULLABLE;

	private Types() {}

	/** Builds a type code from a content type and its flags. */
	public static int createType(
			final int contentType,
			final boolean array,
			final boolean nullable,
			final boolean supportEmptyString,
			final boolean dictionarized,
			final boolean primitive) {
		return contentType
				| (array ? ARRAY : 0)
				| (nullable ? NULLABLE : 0)
				| (supportEmptyString ? EMPTY_STRING : 0)
				| (dictionarized ? DICTIONARIZED : 0)
				| (primitive ? PRIMITIVE : 0);
	}

	public static int getContentType(final int type) {
		return type & CONTENT_MASK;
	}

	public static boolean isArray(final int type) {
		return (type & ARRAY) != 0;
	}

	public static boolean isNullable(final int type) {
		return (type & NULLABLE) != 0;
	}

	public static boolean supportEmptyString(final int type) {
		return (type & EMPTY_STRING) != 0;
	}

	/** Readable form of a type code, such as {@code INT_NULLABLE} or {@code DOUBLE[]}. */
	public static String toString(final int type) {
		final String content = switch (getContentType(type)) {
			case CONTENT_BOOLEAN -> "BOOLEAN";
			case CONTENT_INT -> "INT";
			case CONTENT_LONG -> "LONG";
			case CONTENT_FLOAT -> "FLOAT";
			case CONTENT_DOUBLE -> "DOUBLE";
			case CONTENT_STRING -> "STRING";
			case CONTENT_OBJECT -> "OBJECT";
			default -> "CONTENT_" + getContentType(type);
		};
		return content + (isArray(type) ? "[]" : "") + (isNullable(type) ? "_NULLABLE" : "");
	}
}
