/*
 * Implements the JDBC discovery service by opening a fresh connection from a connection definition
 * on each call. One method lists every table the driver reports and groups the table names by
 * catalog, then by schema. The other delegates to JdbcDiscovery.discoverColumns for a single
 * table's column types. SQL failures are rethrown wrapped in IxdaRoRuntimeException.
 */
package com.ixdaro.vallarel.loading.sql.private_;

import com.ixdaro.vallarel.application.internal.data.DataType;
import com.ixdaro.vallarel.application.private_.loading.datasource.ConnectionDefinition;
import com.ixdaro.vallarel.server.base.private_.pivot.graphql.service.IJdbcDiscoveryService;
import com.ixdaro.database.sql.api.schema.SqlTableId;
import com.ixdaro.source.jdbc.api.IConnectionSupplier;
import com.ixdaro.source.jdbc.internal.SimpleConnectionSupplier;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A service that is able to discover data model from a SQL database using a JDBC connector.
 */
public class JdbcDiscoveryService implements IJdbcDiscoveryService {

  /**
   * Builds a new supplier on every call from the definition's URL, password and driver class name,
   * with null as the second argument; nothing is cached between calls.
   */
  private IConnectionSupplier getConnectionSupplier(
      ConnectionDefinition.Jdbc jdbcConnectionDefinition) {
    return new SimpleConnectionSupplier(
        jdbcConnectionDefinition.url(),
        null,
        jdbcConnectionDefinition.password(),
        jdbcConnectionDefinition.driverClassName());
  }

  @Override
  public Map<String, Map<String, Set<String>>> discoverCatalogsSchemasTables(
      ConnectionDefinition.Jdbc connectionDefinition) {
    IConnectionSupplier connectionSupplier = getConnectionSupplier(connectionDefinition);
    ArrayList<SqlTableId> tableIds = new ArrayList<>();
    // All-null arguments to getTables apply no filter, so every table of every type visible
    // through the connection is listed.
    try (Connection connection = connectionSupplier.createConnection();
        ResultSet resultSet = connection.getMetaData().getTables(null, null, null, null)) {

      while (resultSet.next()) {
        String catalog = resultSet.getString("TABLE_CAT");
        String schema = resultSet.getString("TABLE_SCHEM");
        String table = resultSet.getString("TABLE_NAME");
        tableIds.add(new SqlTableId(catalog, schema, table));
      }
      // For tables (c1, s1, t1) and (null, s2, t2) the result is {c1={s1=[t1]}, ""={s2=[t2]}};
      // repeated table names within one schema collapse into one set entry.
      return tableIds.stream()
          .collect(
              Collectors.groupingBy(
                  // Tables without a catalog or schema are under "", which selects them in the JDBC metadata calls
                  tableId -> Objects.requireNonNullElse(tableId.getCatalogName(), ""),
                  Collectors.groupingBy(
                      tableId -> Objects.requireNonNullElse(tableId.getSchemaName(), ""),
                      Collectors.mapping(SqlTableId::getTableName, Collectors.toSet()))));
    } catch (SQLException e) {
      throw new IxdaRoRuntimeException("Cannot discover catalogs, schemas, and tables.", e);
    }
  }

  @Override
  public LinkedHashMap<String, DataType> discoverColumns(
      ConnectionDefinition.Jdbc connectionDefinition, SqlTableId tableId) {
    IConnectionSupplier connectionSupplier = getConnectionSupplier(connectionDefinition);
    // Each call builds its own supplier, so JdbcDiscovery opens and closes its own connection.
    return JdbcDiscovery.discoverColumns(connectionSupplier, tableId);
  }
}
