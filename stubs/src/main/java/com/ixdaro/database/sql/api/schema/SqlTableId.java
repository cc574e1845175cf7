/* Stand-in for the database's SQL table identifiers: the real database is not in this project. */
package com.ixdaro.database.sql.api.schema;

import lombok.Value;

/** A table of a database, by catalog, schema and name. */
@Value
public class SqlTableId {

	String catalogName;

	String schemaName;

	String tableName;
}
