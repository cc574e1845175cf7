/*
 * Adapts JDBC publication results to the loading report base class under the "SQL" source key. The
 * message key is used unchanged, and the line count is the published result size. The duration is
 * the sum of execution and publication times, converted from nanoseconds to milliseconds.
 */
package com.ixdaro.vallarel.loading.sql.private_;

import com.ixdaro.vallarel.application.private_.loading.report.AMessageHandlerForReport;
import com.ixdaro.vallarel.application.private_.loading.report.LoadingReports;
import com.ixdaro.source.jdbc.private_.JdbcPublicationInfo;

import java.util.concurrent.TimeUnit;

/**
 * Handler reporting the publications of a JDBC source to the loading reports.
 */
public class SqlMessageHandler
  extends AMessageHandlerForReport<String, JdbcPublicationInfo> {

  /**
   * Source name used to create the loading report.
   */
  public static final String SQL_KEY = "SQL";

  public SqlMessageHandler(final LoadingReports reports, final String storeName) {
    super(SQL_KEY, reports, storeName);
  }

  @Override
  protected String getKey(final String key) {
    return key;
  }

  /**
   * toString keeps the exception's class name along with its message.
   */
  protected String cleanMessageInfo(final Throwable ex) {
    return ex.toString();
  }

  @Override
  protected long getLineCount(JdbcPublicationInfo info) {
    return info.getPublishedResultSize();
  }

  @Override
  protected long getDurationInMs(JdbcPublicationInfo info) {
    // Conversion truncates: 1,500,000 ns execution plus 2,600,000 ns publication gives 4,100,000
    // ns, reported as 4 ms.
    return TimeUnit.NANOSECONDS.toMillis(info.getExecutionTime() + info.getPublicationTime());
  }
}
