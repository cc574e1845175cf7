/* Stand-in for the in-memory database's store description: the real database is not in this project. */
package com.ixdaro.database.datastore.internal.impl;

import com.ixdaro.database.datastore.api.description.IStoreDescription;
import com.ixdaro.database.datastore.internal.IStoreFormat;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/** A store: its name, its fields in order and its key fields. */
@Getter
@ToString
@EqualsAndHashCode
public final class StoreDescription implements IStoreDescription, IStoreFormat {

	private final String name;

	private final List<String> keyFields;

	private final List<FieldDescription> fields;

	public StoreDescription(final String name, final List<String> keyFields, final FieldDescription... fields) {
		this.name = name;
		this.keyFields = List.copyOf(keyFields);
		this.fields = List.of(fields);
	}

	@Override
	public List<String> getFieldNames() {
		return fields.stream().map(FieldDescription::name).toList();
	}
}
