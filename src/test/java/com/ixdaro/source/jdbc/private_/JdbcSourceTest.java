/*
 * Tests the JDBC source against a 1000-row H2 table: column types and names per topic, a
 * parameterised fetch spread over three append threads that must store each row once, the two
 * error-handling modes when a row fails to convert, and reporting of a failed query to health
 * handlers. RecordingHandler records channel callbacks in order so each test can check which of
 * started, published and error fired. Tests whose fetch fails also check that no append worker
 * thread is left running, by comparing the JVM's threads before and after.
 */
package com.ixdaro.source.jdbc.private_;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaro.database.datastore.internal.impl.Datastore;
import com.ixdaro.database.datastore.internal.impl.FieldDescription;
import com.ixdaro.database.datastore.internal.impl.StoreDescription;
import com.ixdaro.source.common.api.report.IMessageHandler;
import com.ixdaro.source.common.api.report.IPublicationInfo;
import com.ixdaro.source.common.internal.IInternalSource.ErrorHandling;
import com.ixdaro.source.common.internal.IInternalSource.SourceLoadingException;
import com.ixdaro.source.jdbc.api.IJdbcSource;
import com.ixdaro.source.jdbc.api.JdbcMessageChannelFactory;
import com.ixdaro.source.jdbc.api.impl.JdbcTopic;
import com.ixdaro.source.jdbc.api.impl.ResultSetRow;
import com.ixdaro.source.jdbc.api.observability.IJdbcSourceHealthEventHandler;
import com.ixdaro.source.jdbc.api.observability.JdbcFetchingFailureEvent;
import com.ixdaro.source.jdbc.api.report.IJdbcFetchingInfo;
import com.ixdaro.source.jdbc.api.report.IJdbcPublicationInfo;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.observability.api.health.IHealthEvent;
import com.ixdaro.tech.observability.api.health.IHealthEventDispatcher;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class JdbcSourceTest {

  static final String URL = "jdbc:h2:mem:source;DB_CLOSE_DELAY=-1";

  @BeforeAll
  static void createTables() throws SQLException {
    try (Connection connection = DriverManager.getConnection(URL);
        Statement statement = connection.createStatement()) {
      statement.execute("CREATE TABLE NUMS(N INT, AMOUNT DECIMAL(10,2), BIG DECIMAL(12,0), SMALL DECIMAL(5,0), NAME VARCHAR)");
      // SYSTEM_RANGE(1, 1000) yields N from 1 to 1000; for N = 3 the row is (3, 0.75, 3000000, 3,
      // 'n3').
      statement.execute("INSERT INTO NUMS SELECT X, X / 4.0, X * 1000000, X, 'n' || X FROM SYSTEM_RANGE(1, 1000)");
    }
  }

  /**
   * A single store, nums, with one nullable int field N, shared by every test; each fetch runs in
   * its own transaction.
   */
  final Datastore datastore = new Datastore(
      new StoreDescription("nums", List.of(), new FieldDescription("N", Types.TYPE_INT_NULLABLE)));

  /** Records the callbacks of a channel's messages. */
  static class RecordingHandler implements IMessageHandler<String> {
    /**
     * Copy-on-write lists, so callbacks made on other threads can append while the test reads
     * without locking.
     */
    final List<String> calls = new CopyOnWriteArrayList<>();
    final List<IPublicationInfo> infos = new CopyOnWriteArrayList<>();

    @Override
    public void onMessageStarted(final String name) {
      calls.add("started " + name);
    }

    @Override
    public void onMessagePublished(final String name, final IPublicationInfo info) {
      calls.add("published " + name);
      infos.add(info);
    }

    @Override
    public void onError(final String name, final Throwable error) {
      calls.add("error " + name);
    }
  }

  Set<Object> loadedNumbers() {
    return datastore.getRows("nums").stream().map(row -> row[0]).collect(Collectors.toSet());
  }

  @Test
  void readsTheColumnsOfATopic() throws Exception {
    try (IJdbcSource<ResultSetRow> source =
        IJdbcSource.builder().nativeRows().withConnectionInfo(URL, null, null, "org.h2.Driver").build()) {
      source.addTopic(JdbcTopic.builder().topicName("t").query("SELECT N, AMOUNT, BIG, SMALL, NAME FROM NUMS").build());
      // Reported types are remapped: DECIMAL(10,2) comes back as DOUBLE, DECIMAL(12,0) as BIGINT
      // and DECIMAL(5,0) as INTEGER.
      assertEquals(
          List.of(java.sql.Types.INTEGER, java.sql.Types.DOUBLE, java.sql.Types.BIGINT, java.sql.Types.INTEGER, java.sql.Types.VARCHAR),
          new ArrayList<>(source.getTypesMetaData("t").metaData().values()));
      // Maps each zero-based column index to its column label.
      assertEquals(Map.of(0, "N", 1, "AMOUNT", 2, "BIG", 3, "SMALL", 4, "NAME"), source.getColumnsMapping("t"));
      assertThrows(IxdaRoRuntimeException.class, () -> source.getTypesMetaData("unknown"));
    }
    // A URL H2 cannot open makes build itself throw, before any topic is added.
    assertThrows(IxdaRoRuntimeException.class,
        () -> IJdbcSource.builder().arrayRows().withConnectionInfo("jdbc:h2:nowhere:x", "sa", "", "org.h2.Driver").build());
  }

  @Test
  void fetchesWithParametersAndPublishesEachChunkOnce() throws Exception {
    try (JdbcSource<ResultSetRow> source = (JdbcSource<ResultSetRow>) IJdbcSource.builder().nativeRows()
        .withConnectionSupplier(() -> DriverManager.getConnection(URL)).parsingReportEnabled(true).build()) {
      // The ? is bound from the fetch call below; N < 600 selects 599 rows.
      source.addTopic(JdbcTopic.builder().topicName("t").query("SELECT N FROM NUMS WHERE N < ?")
          .appendThreads(3).chunkSize(7).batchSize(5).queueSize(10).build());
      final RecordingHandler handler = new RecordingHandler();
      final var channel = new JdbcMessageChannelFactory(source, datastore).createChannel("t", "nums").withMessageHandler(handler);

      datastore.startTransactionFromBranch(null, null);
      // Parameters are given per channel: List.of(600) binds the single ?.
      final Map<String, IJdbcFetchingInfo> reports = source.fetch(Map.of(channel, List.of(600)));
      datastore.commitTransaction();

      assertEquals(599, datastore.getRows("nums").size());
      // 599 distinct values of N as well as 599 rows, so no row was stored twice by the three
      // append threads.
      assertEquals(599, loadedNumbers().size());
      // One started and one published callback for the whole fetch, however many chunks it took.
      assertEquals(List.of("started t", "published t"), handler.calls);
      assertEquals(599, ((IJdbcPublicationInfo) handler.infos.get(0)).getPublishedResultSize());
      assertEquals(599, reports.get("t").getTotalFetchedLineCount());
      assertEquals(599, reports.get("t").getTotalPublishedRecords());
    }
  }

  @Test
  void failsFastOrSkipsTheBadRows() throws Exception {
    for (final ErrorHandling errorHandling : List.of(ErrorHandling.FAIL_FAST, ErrorHandling.CONTINUE)) {
      // The custom row converter throws for N = 5, so exactly one of the ten selected rows fails
      // in each mode.
      final JdbcSource<ResultSetRow> source = (JdbcSource<ResultSetRow>) ((JdbcSourceBuilder.JdbcSourceTypedBuilder<ResultSetRow>)
          IJdbcSource.builder().customRows((resultSet, metaData, indexes) -> {
            if (resultSet.getInt(1) == 5) {
              throw new SQLException("bad row");
            }
            return new ResultSetRow(new Object[] {resultSet.getObject(1)}, metaData, indexes);
          }).withConnectionSupplier(() -> DriverManager.getConnection(URL))).withErrorHandling(errorHandling).build();
      source.addTopic(JdbcTopic.builder().topicName("t").query("SELECT N FROM NUMS WHERE N <= 10").build());
      final RecordingHandler handler = new RecordingHandler();
      final var channel = new JdbcMessageChannelFactory(source, datastore).createChannel("t", "nums").withMessageHandler(handler);

      datastore.startTransactionFromBranch(null, null);
      if (errorHandling == ErrorHandling.FAIL_FAST) {
        // Thread snapshot taken before the failing fetch, compared by
        // assertNoAppendThreadStartedSince.
        final Set<Thread> before = Thread.getAllStackTraces().keySet();
        assertThrows(SourceLoadingException.class, () -> source.fetch(List.of(channel)));
        assertNoAppendThreadStartedSince(before);
        // Rolled back so nothing of the failed load stays stored when the CONTINUE pass checks its
        // exact set of numbers.
        datastore.rollbackTransaction();
      } else {
        source.fetch(List.of(channel));
        datastore.commitTransaction();
        // Every row except N = 5 is stored.
        assertEquals(Set.of(1, 2, 3, 4, 6, 7, 8, 9, 10), loadedNumbers());
      }
      // In both modes the bad row reaches the message handler's onError.
      assertTrue(handler.calls.contains("error t"), handler.calls.toString());
      source.close();
    }
  }

  @Test
  void failedQueryIsReportedToTheHealthHandlers() throws Exception {
    final List<IHealthEvent> events = new CopyOnWriteArrayList<>();
    final IJdbcSourceHealthEventHandler handler = new IJdbcSourceHealthEventHandler() {
      @Override
      public void onJdbcFetchingFailed(final JdbcFetchingFailureEvent event) {
        events.add(event);
      }

      @Override
      public void onUnknownEvent(final IHealthEvent event) {
        // only failures
      }
    };
    IHealthEventDispatcher.INSTANCE.addEventHandler(handler);
    try (JdbcSource<ResultSetRow> source = JdbcSource.create(() -> DriverManager.getConnection(URL), "src", 1, ErrorHandling.FAIL_FAST)) {
      // 1 / (N - 5) divides by zero at N = 5, so the query fails.
      source.addTopic(JdbcTopic.builder().topicName("t").query("SELECT 1 / (N - 5) AS N FROM NUMS").build());
      final var channel = new JdbcMessageChannelFactory(source, datastore).createChannel("t", "nums");
      datastore.startTransactionFromBranch(null, null);
      assertThrows(SourceLoadingException.class, () -> source.fetch(List.of(channel)));
      datastore.rollbackTransaction();
    } finally {
      IHealthEventDispatcher.INSTANCE.removeEventHandler(handler);
    }
    // Exactly one failure event for the one failed fetch, and it carries topic t.
    assertEquals(1, events.size());
    assertEquals("t", ((JdbcFetchingFailureEvent) events.get(0)).getFetchingInfo().getTopic());
  }

  @Test
  void queryFailingWhileItsRowsStreamLeavesNoAppendThread() throws Exception {
    final Set<Thread> before = Thread.getAllStackTraces().keySet();
    try (JdbcSource<ResultSetRow> source = JdbcSource.create(
        () -> DriverManager.getConnection(URL + ";LAZY_QUERY_EXECUTION=1"), "src", 1, ErrorHandling.FAIL_FAST)) {
      source.addTopic(JdbcTopic.builder().topicName("t").query("SELECT 1 / (N - 20) AS N FROM NUMS").build());
      final var channel = new JdbcMessageChannelFactory(source, datastore).createChannel("t", "nums");
      datastore.startTransactionFromBranch(null, null);
      assertThrows(SourceLoadingException.class, () -> source.fetch(List.of(channel)));
      datastore.rollbackTransaction();
    }
    // Checked after the source is closed, against the snapshot taken before it was created.
    assertNoAppendThreadStartedSince(before);
  }

  /** Only the threads started since: those of other tests may still be ending. */
  static void assertNoAppendThreadStartedSince(final Set<Thread> before) {
    // Scans the stack frames of threads absent from the snapshot for a class whose name ends in
    // JdbcAppendRunnable.
    assertTrue(Thread.getAllStackTraces().entrySet().stream().filter(thread -> !before.contains(thread.getKey()))
        .flatMap(thread -> Arrays.stream(thread.getValue())).noneMatch(frame -> frame.getClassName().endsWith("JdbcAppendRunnable")));
  }
}
