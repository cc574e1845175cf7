package com.ixdaro.source.jdbc.private_;

import com.ixdaro.source.jdbc.api.report.IJdbcPublicationInfo;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Metrics about what have been executed during the fetching process.
 */
public class JdbcPublicationInfo implements IJdbcPublicationInfo {

  private static final long serialVersionUID = 60200L;
  /** The total number of rows returned by the query. */
  protected final AtomicLong resultSize;

  /** The total number of rows published to the topics. */
  protected final AtomicLong publishedSize;

  /** The total number of nanoseconds spent performing the query. */
  protected final AtomicLong executionTime;

  /** The total number of nanoseconds spent publishing records to the topics. */
  protected final AtomicLong publicationTime;

  /** Creates the info with the given initial values. */
  public JdbcPublicationInfo(
      final long resultSize,
      final long publishedSize,
      final long executionTime,
      final long publicationTime) {
    // The counters are atomic because every append thread of a task adds its totals to the same
    // info when it ends.
    this.resultSize = new AtomicLong(resultSize);
    this.publishedSize = new AtomicLong(publishedSize);
    this.executionTime = new AtomicLong(executionTime);
    this.publicationTime = new AtomicLong(publicationTime);
  }

  @Override
  public long getResultSize() {
    // Each getter reads one counter on its own. Values read by two getters may come from different
    // moments.
    return this.resultSize.get();
  }

  @Override
  public long getExecutionTime() {
    return this.executionTime.get();
  }

  @Override
  public long getPublicationTime() {
    return this.publicationTime.get();
  }

  @Override
  public long getPublishedResultSize() {
    return this.publishedSize.get();
  }

  /**
   * Increment the result size by the delta.
   *
   * @param delta the difference to add.
   */
  public void incrementResultSize(final long delta) {
    // The delta is added as given, with no check on its sign.
    this.resultSize.addAndGet(delta);
  }

  /**
   * Increment the published result size by the delta.
   *
   * @param delta the difference to add.
   */
  public void incrementPublishedSize(final long delta) {
    this.publishedSize.addAndGet(delta);
  }

  /**
   * Increments the total execution time by the given delta, expressed in nanoseconds.
   *
   * @param delta the difference to add.
   */
  public void incrementExecutionTime(final long delta) {
    this.executionTime.addAndGet(delta);
  }

  /**
   * Increments the total publication time by the given delta, expressed in nanoseconds.
   *
   * @param delta the difference to add.
   */
  public void incrementPublicationTime(final long delta) {
    this.publicationTime.addAndGet(delta);
  }
}
