/*
 * Installs the jdbc plugin and checks that it is listed as a Spring source plugin and registers
 * the JDBC data table factory. It then starts a Spring context from the plugin's additional
 * configuration classes. The context's IJdbcDiscoveryService lists tables and column types from an
 * in-memory H2 database and from a SQLite file. Uninstalling must empty both registries again.
 */
package com.ixdaro.vallarel.loading.sql.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaro.database.sql.api.schema.SqlTableId;
import com.ixdaro.vallarel.application.internal.data.DataType;
import com.ixdaro.vallarel.application.internal.plugins.Plugin;
import com.ixdaro.vallarel.application.private_.loading.DataTablesRegistry;
import com.ixdaro.vallarel.application.private_.loading.datasource.ConnectionDefinition;
import com.ixdaro.vallarel.loading.sql.private_.SqlDataSourceFactory;
import com.ixdaro.vallarel.server.base.private_.pivot.graphql.service.IJdbcDiscoveryService;
import com.ixdaro.vallarel.server.base.private_.spring.plugins.SpringSourcePluginRegistry;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class SqlPluginTest {

  @TempDir
  Path dir;

  @Test
  void installsThePluginWhoseSpringConfigurationDiscoversTablesAndColumns() throws Exception {
    // The cast requires the plugin registered under jdbc to be a SqlPlugin.
    final SqlPlugin plugin = (SqlPlugin) Plugin.get("jdbc");
    plugin.install();
    assertTrue(SpringSourcePluginRegistry.getPlugins().contains(plugin));
    assertInstanceOf(SqlDataSourceFactory.class, DataTablesRegistry.get("JDBC"));

    // DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive as connections open and close, so
    // the discovery service, given only the URL, sees the table created here. All three resources
    // are closed before uninstall.
    try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:discovery;DB_CLOSE_DELAY=-1");
        Statement statement = connection.createStatement();
        AnnotationConfigApplicationContext context =
            new AnnotationConfigApplicationContext(plugin.getAdditionalSources(null).toArray(Class[]::new))) {
      statement.execute("CREATE TABLE T(ID INT, NAME VARCHAR, D DATE, AMOUNT DECIMAL(10, 2), NUMS INTEGER ARRAY)");
      final IJdbcDiscoveryService service = context.getBean(IJdbcDiscoveryService.class);
      final ConnectionDefinition.Jdbc definition =
          new ConnectionDefinition.Jdbc("jdbc:h2:mem:discovery", null, "org.h2.Driver");

      // Results are keyed by catalog, then schema, then a set of table names, and H2 reports the
      // catalog in upper case as DISCOVERY.
      final Map<String, Set<String>> schemas = service.discoverCatalogsSchemasTables(definition).get("DISCOVERY");
      assertEquals(Set.of("T"), schemas.get("PUBLIC"));
      // System schemas such as INFORMATION_SCHEMA are listed too.
      assertTrue(schemas.containsKey("INFORMATION_SCHEMA"));
      // INT maps to Integer, VARCHAR to String, DATE to LocalDate, DECIMAL to BigDecimal and
      // INTEGER ARRAY to int[].
      assertEquals(
          Map.of("ID", DataType.of(Integer.class), "NAME", DataType.of(String.class), "D", DataType.of(LocalDate.class),
              "AMOUNT", DataType.of(BigDecimal.class), "NUMS", DataType.of(int[].class)),
          service.discoverColumns(definition, new SqlTableId("DISCOVERY", "PUBLIC", "T")));

      // SQLite tables have neither catalog nor schema
      final ConnectionDefinition.Jdbc sqlite =
          new ConnectionDefinition.Jdbc("jdbc:sqlite:" + dir.resolve("discovery.db"), null, "org.sqlite.JDBC");
      try (Connection sqliteConnection = DriverManager.getConnection(sqlite.url());
          Statement sqliteStatement = sqliteConnection.createStatement()) {
        sqliteStatement.execute("CREATE TABLE S(ID INTEGER)");
      }
      // The absent catalog and schema show up as empty keys, and the same empty names address the
      // table in SqlTableId.
      assertTrue(service.discoverCatalogsSchemasTables(sqlite).get("").get("").contains("S"));
      assertEquals(Map.of("ID", DataType.of(Integer.class)), service.discoverColumns(sqlite, new SqlTableId("", "", "S")));
    }

    plugin.uninstall();
    assertTrue(SpringSourcePluginRegistry.getPlugins().isEmpty());
    assertNull(DataTablesRegistry.get("JDBC"));
  }
}
