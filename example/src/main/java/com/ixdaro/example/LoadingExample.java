/*
 * Runs one loading, discovery or listing command against a fresh in-memory datastore and prints
 * what it finds. main builds the Datastore and its DataManager and installs the three plug-ins. It
 * then picks a handler from the command word and the argument count. load creates a table through
 * the registry, then reads it back from the same datastore. discover and listCsvFiles only print
 * what they find. The exit code is 0 on success, 2 on bad usage and 1 when a RuntimeException
 * escapes a handler.
 */
package com.ixdaro.example;

import com.ixdaro.database.datastore.internal.impl.Datastore;
import com.ixdaro.database.sql.api.schema.SqlTableId;
import com.ixdaro.source.csv.api.CsvParserConfiguration;
import com.ixdaro.source.csv.api.DirectoryCsvTopic;
import com.ixdaro.source.csv.api.ICsvDataProvider;
import com.ixdaro.source.csv.api.IFileEvent;
import com.ixdaro.vallarel.application.internal.DataManager;
import com.ixdaro.vallarel.application.internal.loading.impl.LoadingParams;
import com.ixdaro.vallarel.application.internal.plugins.Plugin;
import com.ixdaro.vallarel.application.private_.loading.DataTablesRegistry;
import com.ixdaro.vallarel.application.private_.loading.datasource.ConnectionDefinition;
import com.ixdaro.vallarel.application.private_.loading.impl.ADataTableWithSchema;
import com.ixdaro.vallarel.loading.parquet.internal.impl.ParquetLoaderParams;
import com.ixdaro.vallarel.loading.sql.private_.SqlLoadingParams;
import com.ixdaro.vallarel.server.base.private_.pivot.graphql.service.IJdbcDiscoveryService;
import com.ixdaro.vallarel.server.base.private_.spring.plugins.SpringSourcePlugin;

import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Does the part of the host application: creates the in-memory database, installs the plug-ins, then
 * loads a table, discovers a database or lists CSV files, from the command line.
 */
public final class LoadingExample {

  /**
   * Printed for any command word or argument count that no case matches.
   */
  private static final String USAGE = "Usage: parquet <path or s3:// path> <table>"
      + " | sql <jdbc url> <driver class> <query> <table>"
      + " | discover <jdbc url> <driver class>"
      + " | csv <directory> [glob]";

  private LoadingExample() {}

  public static void main(final String[] args) {
    final Datastore datastore = new Datastore();
    final DataManager manager = new DataManager(datastore);
    // The plug-ins are installed before any command is dispatched. discover later fetches the jdbc
    // plug-in by this same name.
    for (final String plugin : List.of("parquet", "jdbc", "AWS")) {
      Plugin.get(plugin).install();
    }
    try {
      // With no arguments the key becomes "/0", which falls to the usage case instead of reading
      // args[0].
      final String command = args.length == 0 ? "" : args[0];
      // The key joins the command and the argument count, so "sql url driver query table" gives
      // "sql/5", and a wrong count never reaches a handler.
      switch (command + "/" + args.length) {
        case "parquet/3" -> load(manager, datastore, "PARQUET", args[2], new ParquetLoaderParams(args[1]).toMap());
        // For "sql" the arguments map as url args[1], driver args[2], query args[3] and table
        // args[4].
        case "sql/5" -> load(manager, datastore, "JDBC", args[4], new SqlLoadingParams(args[1], args[3], List.of(), args[2]).toMap());
        case "discover/3" -> discover(new ConnectionDefinition.Jdbc(args[1], null, args[2]));
        // A glob is optional, so "csv/2" passes null and "csv/3" passes args[2].
        case "csv/2", "csv/3" -> listCsvFiles(Path.of(args[1]), args.length == 3 ? args[2] : null);
        default -> {
          System.err.println(USAGE);
          System.exit(2);
        }
      }
      // Reached only after a handler returns, because the default branch has already exited with
      // 2.
      System.exit(0);
    } catch (final RuntimeException e) {
      // The cause's message is appended when there is one, since the outer message alone may not
      // say what failed.
      System.err.println("Failed: " + e.getMessage() + (e.getCause() == null ? "" : " (" + e.getCause().getMessage() + ")"));
      System.exit(1);
    }
  }

  /** Loads a table through the data-table factory of the key, then prints its schema, rows and report. */
  private static void load(
      final DataManager manager, final Datastore datastore, final String factory, final String table, final Map<String, Object> params) {
    final ADataTableWithSchema dataTable =
        DataTablesRegistry.get(factory).createTable(manager, table, new LoadingParams(), params);
    System.out.println("Schema: " + dataTable.getSchema().fields());
    dataTable.load("master");
    // Rows are read only after load returns, and from the datastore shared with the manager.
    System.out.println("Rows of " + table + " " + datastore.getTable(table).getFieldNames() + ":");
    datastore.getRows(table).forEach(row -> System.out.println("  " + Arrays.deepToString(row)));
    manager.getDatabaseSchemaManager().getLoadingReports().getReports().forEach(report -> System.out.println("Report: " + report));
  }

  /** Prints the catalogs, schemas and tables of a database, with the columns of each table. */
  private static void discover(final ConnectionDefinition.Jdbc connection) {
    final List<Class<?>> configurations = ((SpringSourcePlugin) Plugin.get("jdbc")).getAdditionalSources(null);
    // The try-with-resources closes the Spring context once discovery ends, even on failure.
    try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(configurations.toArray(Class[]::new))) {
      final IJdbcDiscoveryService service = context.getBean(IJdbcDiscoveryService.class);
      // The result nests catalog to schema to table names, and each table costs one extra
      // discoverColumns call.
      service.discoverCatalogsSchemasTables(connection).forEach((catalog, schemas) -> schemas.forEach((schema, tables) -> {
        for (final String table : tables) {
          System.out.println(catalog + "." + schema + "." + table + " "
              + service.discoverColumns(connection, new SqlTableId(catalog, schema, table)));
        }
      }));
    }
  }

  /** Prints the files of a directory that a CSV topic gives on a full reload. */
  private static void listCsvFiles(final Path directory, final String glob) {
    // The glob text is turned into a "glob:" PathMatcher, and no glob leaves the matcher null.
    final DirectoryCsvTopic topic = new DirectoryCsvTopic("csv", CsvParserConfiguration.builder().withColumnCount(0).build(),
        directory, glob == null ? null : FileSystems.getDefault().getPathMatcher("glob:" + glob), 0);
    final IFileEvent<Path> event = topic.fullReload();
    // A null event is treated as an empty set, so nothing is printed.
    for (final ICsvDataProvider<Path> file : event == null ? Set.<ICsvDataProvider<Path>>of() : event.getCreated()) {
      System.out.println(file.getStatus() + " " + file.getIdentifier());
    }
  }
}
