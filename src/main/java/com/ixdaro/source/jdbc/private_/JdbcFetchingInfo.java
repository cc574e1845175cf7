package com.ixdaro.source.jdbc.private_;

import com.ixdaro.source.jdbc.api.report.IJdbcFetchingInfo;

import java.time.Duration;
import java.util.Collection;

import lombok.Builder;
import lombok.Data;

/**
 * A POJO containing information about the occurred fetching transaction.
 */
@Data
@Builder
public class JdbcFetchingInfo implements IJdbcFetchingInfo {

  /** The topic targeted by the fetching. */
  private String topic;

  /** The completion time of the fetching. */
  private Duration completionTime;

  /**
   * Ratio of the messages queue associated with this agent that was actually used while the agent
   * was running.
   */
  private double averageQueueOccupancyRatio;

  /** The number of rows submitted to the topic. */
  private long submittedRows;

  /** The total number of lines fetched from the database. */
  private long totalFetchedLineCount;

  /** The total number of lines properly published on the topic. */
  private long totalPublishedRecords;

  /** The time taken to fetch the database. */
  private Duration fetchingTime;

  /** The time taken to publish on the topic. */
  private Duration publicationTime;


  /** The prepared statement of the query. */
  private String preparedStatement;

  /** The columns labels of the retrieved {@link java.sql.ResultSet}. */
  private Collection<String> columns;

}
