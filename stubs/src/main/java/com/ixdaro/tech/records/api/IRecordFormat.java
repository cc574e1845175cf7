/* Stand-in for the core library's record formats: the real interface is not in this project. */
package com.ixdaro.tech.records.api;

import java.util.List;

/** The fields of records: names, type codes, Java classes and default values. */
public interface IRecordFormat {

	int getFieldCount();

	List<String> getFieldNames();

	String getFieldName(int field);

	/** The position of a field, -1 if absent. */
	int getFieldIndex(String name);

	/** The type code of a field. */
	int getType(int field);

	/** The type codes of the fields, as their values are written (not dictionarized). */
	int[] getNonDictionarizedTypes();

	/** The Java class of the values of a field. */
	Class<?> getContentClass(int field);

	/** The value of a field in records that give none. */
	Object getDefault(int field);
}
