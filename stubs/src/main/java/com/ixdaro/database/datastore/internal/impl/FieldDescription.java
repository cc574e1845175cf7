/* Stand-in for the in-memory database's field description: the real database is not in this project. */
package com.ixdaro.database.datastore.internal.impl;

import com.ixdaro.database.datastore.api.description.IFieldDescription;
import com.ixdaro.tech.chunks.api.types.IFieldType;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.records.internal.impl.RecordFormat;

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
		this(name, type, RecordFormat.defaultValue(type));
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

	@Override
	public Class<?> getDataClass() {
		return RecordFormat.contentClass(type);
	}
}
