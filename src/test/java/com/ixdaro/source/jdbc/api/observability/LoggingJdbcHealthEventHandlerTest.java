/*
 * Runs three fetches through a JDBC source with CONTINUE error handling, one that succeeds, one
 * whose query fails and one whose second row cannot be translated, while a logging health handler
 * and an in-memory OpenTelemetry metric reader are installed. It then checks the three log lines
 * in order and the sum of the lines-ingested counter. The health dispatcher and
 * GlobalOpenTelemetry are process-wide, so the handler is removed and the global instance reset
 * afterwards.
 */
package com.ixdaro.source.jdbc.api.observability;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaro.database.datastore.internal.impl.Datastore;
import com.ixdaro.database.datastore.internal.impl.FieldDescription;
import com.ixdaro.database.datastore.internal.impl.StoreDescription;
import com.ixdaro.source.common.LogCapture;
import com.ixdaro.source.common.internal.IInternalSource.ErrorHandling;
import com.ixdaro.source.jdbc.api.JdbcMessageChannelFactory;
import com.ixdaro.source.jdbc.api.calculator.VectorColumnCalculatorFactory;
import com.ixdaro.source.jdbc.api.impl.JdbcTopic;
import com.ixdaro.source.jdbc.api.impl.ResultSetRow;
import com.ixdaro.source.jdbc.private_.JdbcSource;
import com.ixdaro.tech.chunks.api.types.ContentType;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.observability.api.health.IHealthEventDispatcher;

import io.opentelemetry.api.GlobalOpenTelemetry;
import io.opentelemetry.sdk.OpenTelemetrySdk;
import io.opentelemetry.sdk.metrics.SdkMeterProvider;
import io.opentelemetry.sdk.metrics.data.MetricData;
import io.opentelemetry.sdk.testing.exporter.InMemoryMetricReader;

import java.sql.DriverManager;
import java.util.List;

import org.junit.jupiter.api.Test;

class LoggingJdbcHealthEventHandlerTest {

  static final String URL = "jdbc:h2:mem:health;DB_CLOSE_DELAY=-1";

  @Test
  void logsTheFetchesAndRecordsTheirMetrics() throws Exception {
    // Captures lines of the com.ixdaro.health logger; it is closed in the finally block before its
    // lines are inspected.
    final LogCapture logs = new LogCapture("com.ixdaro.health");
    final LoggingJdbcHealthEventHandler healthHandler = new LoggingJdbcHealthEventHandler();
    IHealthEventDispatcher.INSTANCE.addEventHandler(healthHandler);
    final InMemoryMetricReader metrics = InMemoryMetricReader.create();
    // GlobalOpenTelemetry.set may be called only once per global instance, so any earlier one is
    // cleared first.
    GlobalOpenTelemetry.resetForTest();
    GlobalOpenTelemetry.set(OpenTelemetrySdk.builder()
        .setMeterProvider(SdkMeterProvider.builder().registerMetricReader(metrics).build()).build());
    final int doubleArray = Types.createType(Types.CONTENT_DOUBLE, true, true, false, false, false);
    final Datastore datastore = new Datastore(
        new StoreDescription("s", List.of(), new FieldDescription("X", Types.TYPE_INT_NULLABLE)),
        new StoreDescription("v", List.of(), new FieldDescription("X", doubleArray)));
    // CONTINUE keeps the source going after a failure, so all three fetches run and each writes
    // its log line.
    try (JdbcSource<ResultSetRow> source = JdbcSource.create(() -> DriverManager.getConnection(URL), "src", 1, ErrorHandling.CONTINUE)) {
      source.addTopic(JdbcTopic.builder().topicName("t").query("SELECT X FROM (VALUES 1, 2, 3) V(X)").build());
      // Casting 'b' to INT raises a data exception, so this topic's fetch fails.
      source.addTopic(JdbcTopic.builder().topicName("bad").query("SELECT CAST(X AS INT) AS X FROM (VALUES '1', 'b') V(X)").build());
      // '[1]' parses as a JSON array while 'x' does not, so one row is stored and one fails
      // translation.
      source.addTopic(JdbcTopic.builder().topicName("rows").query("SELECT X FROM (VALUES '[1]', 'x') V(X)").build());
      final JdbcMessageChannelFactory factory = new JdbcMessageChannelFactory(source, datastore);
      // X is VARCHAR; the double array override lets store v's field take it, and the JSON
      // calculator converts the text.
      factory.setOverridingType("rows", "X", doubleArray);
      factory.setCalculatedColumns("rows", "v", List.of(VectorColumnCalculatorFactory.tryCreateForNativeRows(
          "X", VectorColumnCalculatorFactory.ResultSetArrayFormat.JSON, ContentType.DOUBLE_ARRAY)));
      datastore.startTransactionFromBranch(null, null);
      source.fetch(factory.createChannel("t", "s"), List.of());
      source.fetch(factory.createChannel("bad", "s"), List.of());
      source.fetch(factory.createChannel("rows", "v"), List.of());
      datastore.commitTransaction();
      // Only '[1]' reached store v, stored as [1.0].
      assertEquals("[1.0]", datastore.getRows("v").get(0)[0].toString());
    } finally {
      IHealthEventDispatcher.INSTANCE.removeEventHandler(healthHandler);
      logs.close();
    }

    final String done = logs.lines.get(0);
    // The success line starts with the level and the tags fetching, jdbc and source, then lists
    // the topic, statement and counts.
    assertTrue(done.startsWith("INFO [fetching, jdbc, source] JDBC fetching done: topic=t preparedStatement=`"), done);
    assertTrue(done.contains(" sourceColumns={X} ") && done.contains(" fetchedLines=3 ") && done.contains(" publishedRecords=3 "), done);
    final String failed = logs.lines.get(1);
    assertTrue(failed.contains("JDBC fetching failed: topic=bad") && failed.contains(" error=JdbcSQLDataException("), failed);

    // The record that failed translation is logged on its own, as the third line.
    assertTrue(logs.lines.get(2).contains("JDBC fetching failed to process a record: topic=rows error=TranslationException("), logs.lines.get(2));

    final MetricData ingested = metrics.collectAllMetrics().stream()
        .filter(m -> m.getName().equals("loading.sql.lines.ingested")).findFirst().orElseThrow();
    // Sums the counter over all its points, whatever attributes split them, and expects 5.
    assertEquals(3 + 2, ingested.getLongSumData().getPoints().stream().mapToLong(p -> p.getValue()).sum());
    // Reset again so later tests do not see this meter provider.
    GlobalOpenTelemetry.resetForTest();
  }
}
