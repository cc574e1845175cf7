package com.ixdaro.source.jdbc.api.report;

import com.ixdaro.source.common.api.report.IPublicationInfo;

import java.io.Serializable;

/**
 * Afterthought of the publication of a JDBC Source.
 *
 */
public interface IJdbcPublicationInfo extends IPublicationInfo, Serializable {

  /** @return the size of the fetched result set, with deserialization errors. */
  long getResultSize();

  /** @return the size of the last fetched result set added to the datastore without deserialization errors. */
  long getPublishedResultSize();

  /** @return the execution time of the request that fetched the result set. */
  long getExecutionTime();

  /** @return the publication time of the current fetching, might be on multiple transactions */
  long getPublicationTime();
  
}
