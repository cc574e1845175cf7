/*
 * Loads SQL query results from an in-memory H2 database into datastore stores through
 * SqlDataSourceFactory. The tests check inferred column types, conversion into an existing store's
 * types, aliases, the loading report, and a failing query under each error-handling mode. Table T,
 * with two rows, is created once for the class, and each test gets a fresh datastore and
 * DataManager.
 */
package com.ixdaro.vallarel.loading.sql.private_;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ixdaro.database.datastore.internal.impl.Datastore;
import com.ixdaro.database.datastore.internal.impl.FieldDescription;
import com.ixdaro.database.datastore.internal.impl.StoreDescription;
import com.ixdaro.vallarel.application.internal.DataManager;
import com.ixdaro.vallarel.application.internal.loading.Type;
import com.ixdaro.vallarel.application.internal.loading.impl.DataLoadErrorHandling;
import com.ixdaro.vallarel.application.internal.loading.impl.LoadingParams;
import com.ixdaro.vallarel.application.private_.loading.report.LoadingReports;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SqlDataTableTest {

  /**
   * DB_CLOSE_DELAY=-1 keeps the database, and the table created in createTable, alive after that
   * connection closes, so each table load can open its own connection.
   */
  static final String URL = "jdbc:h2:mem:sql;DB_CLOSE_DELAY=-1";

  final Datastore datastore = new Datastore();

  final DataManager manager = new DataManager(datastore);

  @BeforeAll
  static void createTable() throws SQLException {
    try (Connection connection = DriverManager.getConnection(URL);
        Statement statement = connection.createStatement()) {
      statement.execute("CREATE TABLE T(ID INT, NAME VARCHAR, D DATE, TS TIMESTAMP, AMOUNT DECIMAL(10, 2), NUMS INTEGER ARRAY, JSON VARCHAR)");
      statement.execute("INSERT INTO T VALUES (1, 'a', DATE '2024-01-02', TIMESTAMP '2024-01-02 03:04:05', 1.25, ARRAY[1, 2], '[0.5]'),"
          + " (2, 'b', DATE '2024-02-03', TIMESTAMP '2024-02-03 04:05:06', 2.5, ARRAY[3], '[]')");
    }
  }

  /**
   * Builds the loading parameters with the H2 driver class and hands them to the factory as a map,
   * with the store, query, bound parameters and error handling chosen by the caller.
   */
  SqlDataTable table(final String store, final String query, final List<Object> parameters, final DataLoadErrorHandling errorHandling) {
    final SqlLoadingParams params = new SqlLoadingParams(URL, query, parameters, "org.h2.Driver").setErrorHandling(errorHandling);
    return new SqlDataSourceFactory().createTable(manager, store, new LoadingParams(), params.toMap());
  }

  /**
   * Sorting by the text of the first column puts the row with ID 1 first.
   */
  List<List<Object>> rows(final String store) {
    return datastore.getRows(store).stream().map(Arrays::asList).sorted(Comparator.comparing(row -> row.get(0).toString())).toList();
  }

  @Test
  void loadsAQueryWithAParameterIntoANewStore() {
    // The single ? is bound to 1, so ID >= 1 selects both rows.
    final SqlDataTable table = table("new", "SELECT ID, NAME, D, TS, AMOUNT FROM T WHERE ID >= ?", List.of(1), DataLoadErrorHandling.FAIL);
    final Map<String, Type> expectedTypes = new LinkedHashMap<>();
    expectedTypes.put("ID", Type.NULLABLE_INTEGER);
    expectedTypes.put("NAME", Type.STRING);
    expectedTypes.put("D", Type.LOCAL_DATE);
    expectedTypes.put("TS", Type.LOCAL_DATE_TIME);
    // For a new store, DECIMAL(10, 2) is inferred as a nullable double.
    expectedTypes.put("AMOUNT", Type.NULLABLE_DOUBLE);
    assertEquals(expectedTypes, table.getSchema().fields());

    table.load("master");
    final List<List<Object>> rows = rows("new");
    assertEquals(List.of(1, "a", LocalDate.of(2024, 1, 2), LocalDateTime.of(2024, 1, 2, 3, 4, 5)), rows.get(0).subList(0, 4));
    // The second sorted row has ID 2 and AMOUNT 2.5, and it is read through Number so the check
    // does not depend on the boxed class.
    assertEquals(2.5, ((Number) rows.get(1).get(4)).doubleValue());
    final LoadingReports.Report report = manager.getDatabaseSchemaManager().getLoadingReports().getReports().get(0);
    // The report counts both selected rows.
    assertEquals(List.of("SQL", "new", 2L), List.of(report.source(), report.store(), report.lineCount()));
  }

  @Test
  void convertsNumbersAndArraysToTheTypesOfAnExistingStore() {
    // Each field's type differs from the query's: ID is long, AMOUNT float, NUMS an int array, and
    // JSON a double array fed from a VARCHAR.
    datastore.addStore(new StoreDescription("existing", List.of(),
        new FieldDescription("ID", Type.NULLABLE_LONG.getUndictionarizedDataType()),
        new FieldDescription("AMOUNT", Type.NULLABLE_FLOAT.getUndictionarizedDataType()),
        new FieldDescription("NUMS", Type.INTEGER_ARRAY.getUndictionarizedDataType()),
        new FieldDescription("JSON", Type.DOUBLE_ARRAY.getUndictionarizedDataType())));
    table("existing", "SELECT ID, AMOUNT, NUMS, JSON FROM T", List.of(), DataLoadErrorHandling.FAIL).load("master");
    final List<Object> row = rows("existing").get(0);
    // For the row with ID 1, INT 1 becomes 1L and DECIMAL 1.25 becomes 1.25f.
    assertEquals(List.of(1L, 1.25f), row.subList(0, 2));
    // The SQL array and the text '[0.5]' are checked through their text form.
    assertEquals(List.of("[1, 2]", "[0.5]"), List.of(row.get(2).toString(), row.get(3).toString()));
  }

  @Test
  void loadsAliasedColumns() {
    // The aliases K and DT become the store's field names, and both rows load.
    table("aliases", "SELECT ID AS K, D AS DT FROM T", List.of(), DataLoadErrorHandling.FAIL).load("master");
    assertEquals(List.of(List.of(1, LocalDate.of(2024, 1, 2)), List.of(2, LocalDate.of(2024, 2, 3))), rows("aliases"));
  }

  @Test
  void failsOrReportsAFailedQuery() {
    // The row with ID 1 gives 1 / (1 - 2) = -1, but the row with ID 2 divides by zero, so the
    // query fails.
    final String query = "SELECT 1 / (ID - 2) AS X FROM T";
    assertThrows(RuntimeException.class, () -> table("fail", query, List.of(), DataLoadErrorHandling.FAIL).load("master"));
    // With FAIL, the load throws and the store has no rows.
    assertEquals(List.of(), rows("fail"));
    table("continue", query, List.of(), DataLoadErrorHandling.CONTINUE).load("master");
    // With CONTINUE, the load returns normally and exactly one error report names the store, since
    // mapping each report to 1 makes the array's length the count.
    assertArrayEquals(new long[] {1}, manager.getDatabaseSchemaManager().getLoadingReports().getReports().stream()
        .filter(report -> report.store().equals("continue") && report.error() != null).mapToLong(report -> 1).toArray());
  }
}
