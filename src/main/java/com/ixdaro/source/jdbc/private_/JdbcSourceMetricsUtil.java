/*
 * Publishes OpenTelemetry metrics for JDBC fetching. A completed fetch records one query count,
 * the fetching duration in milliseconds, and the ingested and errored line counts. A failed fetch
 * records only a failed-query count. Both paths tag their metrics with source "jdbc" and the topic
 * name.
 */
package com.ixdaro.source.jdbc.private_;

import com.ixdaro.source.common.internal.SourceObservabilityUtil;
import com.ixdaro.source.jdbc.api.report.IJdbcFetchingInfo;
import com.ixdaro.tech.core.internal.metrics.MetricsUtil;

import io.opentelemetry.api.common.Attributes;

public class JdbcSourceMetricsUtil {

  private static final String SQL_PREFIX = "sql";

  // ================== Metrics keys ==================

  private static final String NUM_SQL_QUERIES = "loading.sql";
  private static final String NUM_FAILED_SQL_QUERIES = "loading.sql.errored";
  private static final String FEEDING_TIME = "loading.sql.time";
  private static final String LINES_INGESTED = "loading.sql.lines.ingested";
  private static final String LINES_ERRORED = "loading.sql.lines.errored";

  /**
   * Private constructor, because the class exposes only static methods.
   */
  private JdbcSourceMetricsUtil() {}

  /** Publish metrics of a fetching transaction. */
  public static void recordFetchingTransaction(final IJdbcFetchingInfo fetchingInfo) {
    final Attributes tags = buildTags(fetchingInfo.getTopic());

    MetricsUtil.sendSum(NUM_SQL_QUERIES, tags);
    // Without a fetching time the histogram is skipped, but the counters are still sent.
    if (fetchingInfo.getFetchingTime() != null) {
      MetricsUtil.sendHistogram(FEEDING_TIME, tags, fetchingInfo.getFetchingTime().toMillis());
    }

    MetricsUtil.sendSum(LINES_INGESTED, tags, fetchingInfo.getTotalFetchedLineCount());
    // Errored lines are derived as fetched minus published; for example, 100 fetched and 97
    // published records 3.
    MetricsUtil.sendSum(
        LINES_ERRORED,
        tags,
        fetchingInfo.getTotalFetchedLineCount() - fetchingInfo.getTotalPublishedRecords());
  }

  /** Record one error in a fetching transaction. */
  public static void recordFailedFetchingTransaction(final String topicName) {
    final Attributes tags = buildTags(topicName);
    MetricsUtil.sendSum(NUM_FAILED_SQL_QUERIES, tags);
  }

  private static Attributes buildTags(final String topicName) {
    return Attributes.of(
        SourceObservabilityUtil.SOURCE_TAG, "jdbc", SourceObservabilityUtil.TOPIC_TAG, topicName);
  }
}
