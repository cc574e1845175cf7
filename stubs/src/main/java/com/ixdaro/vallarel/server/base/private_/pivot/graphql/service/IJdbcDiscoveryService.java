/* Stand-in for the server's data model service API: the real server is not in this project. */
package com.ixdaro.vallarel.server.base.private_.pivot.graphql.service;

import com.ixdaro.database.sql.api.schema.SqlTableId;
import com.ixdaro.vallarel.application.internal.data.DataType;
import com.ixdaro.vallarel.application.private_.loading.datasource.ConnectionDefinition;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** Discovers the tables and columns of a database reached through JDBC. */
public interface IJdbcDiscoveryService {

	/** @return the tables of the database, by catalog and schema */
	Map<String, Map<String, Set<String>>> discoverCatalogsSchemasTables(ConnectionDefinition.Jdbc connectionDefinition);

	/** @return the data type of each column of a table, in column order */
	LinkedHashMap<String, DataType> discoverColumns(ConnectionDefinition.Jdbc connectionDefinition, SqlTableId tableId);
}
