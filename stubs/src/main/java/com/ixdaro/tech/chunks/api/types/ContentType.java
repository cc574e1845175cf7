/* Stand-in for the core library's content types: the real enum is not in this project. */
package com.ixdaro.tech.chunks.api.types;

/** Kind of the values of a field. */
public enum ContentType {
	BOOLEAN,
	INTEGER,
	LONG,
	FLOAT,
	DOUBLE,
	STRING,
	OBJECT,
	INTEGER_ARRAY,
	LONG_ARRAY,
	FLOAT_ARRAY,
	DOUBLE_ARRAY,
	OBJECT_ARRAY
}
