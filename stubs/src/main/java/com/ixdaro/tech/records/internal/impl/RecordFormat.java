/* Stand-in for the core library's record formats: the real class is not in this project. */
package com.ixdaro.tech.records.internal.impl;

import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.internal.IWritableByteRecord;

import java.util.Arrays;
import java.util.List;

/** A record format over field names and type codes, whose records hold their values in an array. */
public class RecordFormat implements IRecordFormat {

	private final List<String> names;

	private final int[] types;

	private final Object[] defaults;

	/** A format whose defaults are those of the field types. */
	public RecordFormat(final String[] names, final int[] types) {
		this(names, types, Arrays.stream(types).mapToObj(RecordFormat::defaultValue).toArray());
	}

	public RecordFormat(final String[] names, final int[] types, final Object[] defaults) {
		this.names = List.of(names);
		this.types = types.clone();
		this.defaults = defaults.clone();
	}

	/** Default value of a type: {@code null} if nullable, else zero, {@code false} or "N/A". */
	public static Object defaultValue(final int type) {
		if (Types.isNullable(type) || Types.isArray(type)) {
			return null;
		}
		return switch (Types.getContentType(type)) {
			case Types.CONTENT_BOOLEAN -> false;
			case Types.CONTENT_INT -> 0;
			case Types.CONTENT_LONG -> 0L;
			case Types.CONTENT_FLOAT -> 0f;
			case Types.CONTENT_DOUBLE -> 0d;
			case Types.CONTENT_STRING -> "N/A";
			default -> null;
		};
	}

	@Override
	public int getFieldCount() {
		return names.size();
	}

	@Override
	public List<String> getFieldNames() {
		return names;
	}

	@Override
	public String getFieldName(final int field) {
		return names.get(field);
	}

	@Override
	public int getFieldIndex(final String name) {
		return names.indexOf(name);
	}

	@Override
	public int getType(final int field) {
		return types[field];
	}

	@Override
	public int[] getNonDictionarizedTypes() {
		return types.clone();
	}

	/** Primitive classes for the non-nullable primitive types, their arrays for array types, else the boxed classes. */
	@Override
	public Class<?> getContentClass(final int field) {
		return contentClass(types[field]);
	}

	/** The class of the values of a type code. */
	public static Class<?> contentClass(final int type) {
		final boolean primitive = !Types.isNullable(type) || Types.isArray(type);
		final Class<?> content = switch (Types.getContentType(type)) {
			case Types.CONTENT_BOOLEAN -> primitive ? boolean.class : Boolean.class;
			case Types.CONTENT_INT -> primitive ? int.class : Integer.class;
			case Types.CONTENT_LONG -> primitive ? long.class : Long.class;
			case Types.CONTENT_FLOAT -> primitive ? float.class : Float.class;
			case Types.CONTENT_DOUBLE -> primitive ? double.class : Double.class;
			case Types.CONTENT_STRING -> String.class;
			default -> Object.class;
		};
		return Types.isArray(type) ? content.arrayType() : content;
	}

	@Override
	public Object getDefault(final int field) {
		return defaults[field];
	}

	/** @return a record holding the values of the fields */
	public IWritableByteRecord newRecord() {
		final Object[] values = new Object[types.length];
		return new IWritableByteRecord() {

			@Override
			public void write(final int field, final Object value) {
				values[field] = value;
			}

			@Override
			public Object read(final int field) {
				return values[field];
			}

			@Override
			public boolean readBoolean(final int field) {
				return (Boolean) values[field];
			}

			@Override
			public int readInt(final int field) {
				return ((Number) values[field]).intValue();
			}

			@Override
			public long readLong(final int field) {
				return ((Number) values[field]).longValue();
			}

			@Override
			public float readFloat(final int field) {
				return ((Number) values[field]).floatValue();
			}

			@Override
			public double readDouble(final int field) {
				return ((Number) values[field]).doubleValue();
			}
		};
	}
}
