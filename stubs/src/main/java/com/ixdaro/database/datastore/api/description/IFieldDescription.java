/* Stand-in for the in-memory database's field description: the real database is not in this project. */
package com.ixdaro.database.datastore.api.description;

import com.ixdaro.tech.chunks.api.types.IFieldType;

/** Description of a field of a store. */
public interface IFieldDescription {

	String getName();

	IFieldType getType();
}
