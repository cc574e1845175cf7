/* Stand-in for the in-memory database's store description: the real database is not in this project. */
package com.ixdaro.database.datastore.internal.impl;

import com.ixdaro.database.datastore.api.description.IStoreDescription;
import com.ixdaro.database.datastore.internal.IStoreFormat;
import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.internal.impl.RecordFormat;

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

	/** The names of the fields, in order. */
	@ToString.Exclude
	@EqualsAndHashCode.Exclude
	private final List<String> fieldNames;

	public StoreDescription(final String name, final List<String> keyFields, final FieldDescription... fields) {
		this.name = name;
		this.keyFields = List.copyOf(keyFields);
		this.fields = List.of(fields);
		this.fieldNames = this.fields.stream().map(FieldDescription::name).toList();
	}

	@Override
	public IRecordFormat getRecordFormat() {
		return new RecordFormat(
				getFieldNames().toArray(String[]::new),
				fields.stream().mapToInt(FieldDescription::type).toArray(),
				fields.stream().map(FieldDescription::defaultValue).toArray());
	}
}
