/* Stand-in for the core library's field type: the real interface is not in this project. */
package com.ixdaro.tech.chunks.api.types;

/** Type of a field. */
public interface IFieldType {

	/** The {@link Types} code of the values (not dictionarized). */
	int getUndictionarizedDataType();

	/** The Java class of the values. */
	Class<?> getDataClass();
}
