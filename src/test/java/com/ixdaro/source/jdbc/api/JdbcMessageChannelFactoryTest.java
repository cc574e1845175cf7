/*
 * Loads rows from an in-memory H2 table into a datastore through JDBC message channels and checks
 * how store fields get their values: by matching column names by default, or through explicit
 * column positions, overriding types and column calculators. Each load goes through loadRow, which
 * adds a store, creates a channel from topic t to it, fetches inside a transaction and returns the
 * last stored row. Mismatched column and field types are expected to fail when the channel is
 * created, before any row is fetched.
 */
package com.ixdaro.source.jdbc.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ixdaro.database.datastore.internal.impl.Datastore;
import com.ixdaro.database.datastore.internal.impl.FieldDescription;
import com.ixdaro.database.datastore.internal.impl.StoreDescription;
import com.ixdaro.source.common.api.IColumnCalculator;
import com.ixdaro.source.jdbc.api.calculator.LocalDateJdbcColumnCalculator;
import com.ixdaro.source.jdbc.api.calculator.LocalDateTimeJdbcColumnCalculator;
import com.ixdaro.source.jdbc.api.calculator.NumberJdbcColumnCalculator;
import com.ixdaro.source.jdbc.api.calculator.VectorColumnCalculatorFactory;
import com.ixdaro.source.jdbc.api.calculator.VectorColumnCalculatorFactory.ResultSetArrayFormat;
import com.ixdaro.source.jdbc.api.impl.JdbcTopic;
import com.ixdaro.source.jdbc.api.impl.ResultSetRow;
import com.ixdaro.tech.chunks.api.types.ContentType;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class JdbcMessageChannelFactoryTest {

  /**
   * DB_CLOSE_DELAY=-1 keeps the named in-memory H2 database alive after its last connection
   * closes, so the table made in createTable stays visible to the sources' own connections.
   */
  static final String URL = "jdbc:h2:mem:channels;DB_CLOSE_DELAY=-1";

  static final int INT_ARRAY = Types.createType(Types.CONTENT_INT, true, true, false, false, false);

  static final int DOUBLE_ARRAY = Types.createType(Types.CONTENT_DOUBLE, true, true, false, false, false);

  @BeforeAll
  static void createTable() throws SQLException {
    try (Connection connection = DriverManager.getConnection(URL);
        Statement statement = connection.createStatement()) {
      // A single row with one column per case covered below: a DATE, a TIMESTAMP, an SQL array,
      // JSON text of an array and an empty string.
      statement.execute("CREATE TABLE TRADES(ID INT, NAME VARCHAR, D DATE, TS TIMESTAMP, QTY INT,"
          + " NUMS INTEGER ARRAY, JSON VARCHAR, EMPTY VARCHAR)");
      statement.execute("INSERT INTO TRADES VALUES (1, 'a', DATE '2024-01-02', TIMESTAMP '2024-01-02 03:04:05', 7,"
          + " ARRAY[1, 2], '[1.5, 2.5]', '')");
    }
  }

  /**
   * Two sources over the same database, one yielding ResultSetRow objects and the other Object[]
   * rows; the constructor gives each a topic t.
   */
  final IJdbcSource<ResultSetRow> source = IJdbcSource.builder().nativeRows().withConnectionInfo(URL, null, null, "org.h2.Driver").build();

  final IJdbcSource<Object[]> arraySource = IJdbcSource.builder().arrayRows().withConnectionInfo(URL, null, null, "org.h2.Driver").build();

  final Datastore datastore = new Datastore();

  JdbcMessageChannelFactoryTest() {
    source.addTopic(JdbcTopic.builder().topicName("t").query("SELECT * FROM TRADES").build());
    // Only ID then NAME, so the two array factories can be told apart by the order of the stored
    // values.
    arraySource.addTopic(JdbcTopic.builder().topicName("t").query("SELECT ID, NAME FROM TRADES").build());
  }

  @AfterEach
  void close() throws Exception {
    source.close();
    arraySource.close();
  }

  <T> Object[] loadRow(final AJdbcMessageChannelFactory<T> factory, final IJdbcSource<T> from, final FieldDescription... fields)
      throws Exception {
    // Adds store s with the given fields before the channel is created; the fetch runs inside a
    // transaction, and rows are read only after the commit.
    datastore.addStore(new StoreDescription("s", List.of(), fields));
    final var channel = factory.createChannel("t", "s");
    datastore.startTransactionFromBranch(null, null);
    from.fetch(channel, List.of());
    datastore.commitTransaction();
    final List<Object[]> rows = datastore.getRows("s");
    return rows.get(rows.size() - 1);
  }

  @Test
  void fillsStoreFieldsFromTheSameNamedColumns() throws Exception {
    // Lower-case field names still find their columns, so name and id get 'a' and 1; missing has
    // no column and EMPTY holds an empty string, and both end up null.
    final Object[] row = loadRow(new JdbcMessageChannelFactory(source, datastore), source,
        new FieldDescription("name", Types.TYPE_STRING_NULLABLE),
        new FieldDescription("id", Types.TYPE_INT_NULLABLE),
        new FieldDescription("missing", Types.TYPE_STRING_NULLABLE),
        new FieldDescription("EMPTY", Types.TYPE_STRING_NULLABLE),
        new FieldDescription("NUMS", INT_ARRAY));
    assertEquals(List.of("a", 1), Arrays.asList(row).subList(0, 2));
    assertNull(row[2], "column absent from the query");
    assertNull(row[3], "empty string");
    // The INTEGER ARRAY column fills the int array field with no calculator set.
    assertEquals("[1, 2]", row[4].toString());
  }

  @Test
  void sourceColumnMappingAndCalculatorsOverrideTheDefaults() throws Exception {
    final JdbcMessageChannelFactory factory = new JdbcMessageChannelFactory(source, datastore);
    // Positions are zero-based over SELECT *: ID 0, NAME 1, D 2, TS 3, QTY 4, NUMS 5, JSON 6.
    // Mapping the ID field to 4 makes it read QTY, so it gets 7 instead of 1.
    factory.setSourceColumn("t", "s", Map.of("ID", 4, "D", 2, "TS", 3, "QTY", 4, "NUMS", 5, "JSON", 6));
    // QTY is INT in the table; the long override matches the long field and the LONG calculator,
    // giving 7L.
    factory.setOverridingType("t", "QTY", Types.TYPE_LONG_NULLABLE);
    // JSON is VARCHAR in the table; the double array override lets the array field take it, and
    // the JSON calculator parses '[1.5, 2.5]'.
    factory.setOverridingType("t", "JSON", DOUBLE_ARRAY);
    final List<IColumnCalculator<ResultSetRow>> calculators = List.of(
        new LocalDateJdbcColumnCalculator("D"),
        new LocalDateTimeJdbcColumnCalculator("TS"),
        NumberJdbcColumnCalculator.tryCreate("QTY", ContentType.LONG),
        VectorColumnCalculatorFactory.tryCreateForNativeRows("NUMS", ResultSetArrayFormat.JDBC_ARRAY, ContentType.INTEGER_ARRAY),
        VectorColumnCalculatorFactory.tryCreateForNativeRows("JSON", ResultSetArrayFormat.JSON, ContentType.DOUBLE_ARRAY));
    factory.setCalculatedColumns("t", "s", calculators);

    final Object[] row = loadRow(factory, source,
        new FieldDescription("ID", Types.TYPE_INT_NULLABLE),
        new FieldDescription("D", Types.TYPE_OBJECT),
        new FieldDescription("TS", Types.TYPE_OBJECT),
        new FieldDescription("QTY", Types.TYPE_LONG_NULLABLE),
        new FieldDescription("NUMS", INT_ARRAY),
        new FieldDescription("JSON", DOUBLE_ARRAY));
    assertEquals(7, row[0], "ID read at the mapped position");
    assertEquals(LocalDate.of(2024, 1, 2), row[1]);
    assertEquals(LocalDateTime.of(2024, 1, 2, 3, 4, 5), row[2]);
    assertEquals(7L, row[3]);
    assertEquals("[1, 2]", row[4].toString());
    assertEquals("[1.5, 2.5]", row[5].toString());
    // tryCreate returns null when the calculator cannot produce the requested content type, here
    // STRING.
    assertNull(NumberJdbcColumnCalculator.tryCreate("NAME", ContentType.STRING));
    assertNull(VectorColumnCalculatorFactory.tryCreateForNativeRows("NAME", ResultSetArrayFormat.JSON, ContentType.STRING));
  }

  @Test
  void incompatibleTypesAreRefusedWhenTheChannelIsCreated() {
    final JdbcMessageChannelFactory factory = new JdbcMessageChannelFactory(source, datastore);
    datastore.addStore(new StoreDescription("s", List.of(), new FieldDescription("D", Types.TYPE_INT_NULLABLE)));
    // D is a DATE column, so an int field is refused by createChannel; after D's content type is
    // overridden to int, the same store is accepted.
    assertThrows(IxdaRoRuntimeException.class, () -> factory.createChannel("t", "s"));
    factory.setOverridingContentType("t", "D", Types.CONTENT_INT);
    factory.createChannel("t", "s");

    // An array column feeding a scalar int field is refused as well.
    datastore.addStore(new StoreDescription("s", List.of(), new FieldDescription("NUMS", Types.TYPE_INT_NULLABLE)));
    assertThrows(IxdaRoRuntimeException.class, () -> factory.createChannel("t", "s"));
  }

  @Test
  void arrayFactoriesCopyOrMapTheRows() throws Exception {
    final FieldDescription name = new FieldDescription("NAME", Types.TYPE_STRING_NULLABLE);
    final FieldDescription id = new FieldDescription("ID", Types.TYPE_INT_NULLABLE);
    // The plain array factory stores the row in query order, {1, "a"}, although the fields are
    // declared NAME then ID; the calculator variant maps by name and gives {"a", 1}.
    assertArrayEquals(new Object[] {1, "a"},
        loadRow(new ArrayJdbcMessageChannelFactory(arraySource, datastore), arraySource, name, id));
    assertArrayEquals(new Object[] {"a", 1},
        loadRow(new ArrayJdbcWithCalculatorsMessageChannelFactory(arraySource, datastore), arraySource, name, id));
  }
}
