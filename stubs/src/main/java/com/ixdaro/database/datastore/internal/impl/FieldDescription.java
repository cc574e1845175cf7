/* Stand-in for the in-memory database's field description: the real database is not in this project. */
package com.ixdaro.database.datastore.internal.impl;

import com.ixdaro.database.datastore.api.description.IFieldDescription;
import com.ixdaro.tech.chunks.api.types.IFieldType;
import com.ixdaro.tech.chunks.api.types.Types;

/**
 * A field of a store: its name, its {@link Types} code and the value written where none is given.
 *
 * @param name name of the field
 * @param type type code of the field
 * @param defaultValue value of the field in rows that give none
 */
public record FieldDescription(String name, int type, Object defaultValue) implements IFieldDescription, IFieldType {

	/** A field whose default value is the one of its type. */
	public FieldDescription(final String name, final int type) {
		this(name, type, defaultValue(type));
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public IFieldType getType() {
		return this;
	}

	@Override
	public int getUndictionarizedDataType() {
		return type;
	}

	/** Default value of a type: {@code null} if nullable, else zero, {@code false} or "N/A". */
	private static Object defaultValue(final int type) {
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
}
