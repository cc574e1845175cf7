package com.ixdaro.vallarel.loading.sql.private_;

import com.ixdaro.vallarel.application.internal.loading.impl.DataLoadErrorHandling;
import com.ixdaro.tech.core.api.properties.PropertyRegistry;
import com.ixdaro.tech.core.internal.properties.IxdaRoInternalProperty;
import com.ixdaro.tech.serialization.jackson.internal.JacksonSerializer;

import java.util.List;
import java.util.Map;

import lombok.AccessLevel;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.experimental.Accessors;

/** The parameters to be used to load the result of an SQL query. */
@Data
@Accessors(chain = true)
@NoArgsConstructor(access = AccessLevel.PRIVATE)
@RequiredArgsConstructor
public class SqlLoadingParams {
  /**
   * The required constructor takes url, query, parameters and driverClass in this order, and they
   * must not be null. errorHandling defaults to FAIL and nbAppendThreads is read from the property
   * registry, falling back to 2.
   */
  @NonNull
  private String url;

  @NonNull
  private String query;

  @NonNull
  private List<Object> parameters;

  @NonNull
  private String driverClass;

  /** The loading error handling parameter. */
  @NonNull
  private DataLoadErrorHandling errorHandling = DataLoadErrorHandling.FAIL;

  /** The filling queue size. */
  private int appendQueueSize = 5_000;

  /** Size of the batches of the JDBC topic. */
  private int batchSize = 1_000;

  /** Size of the chunks of the JDBC topic. */
  private int chunkSize = 100;

  /** Number of rows fetched from the database at a time. */
  private int fetchSize = 100;

  /** How many threads will fill the datastore. */
  private int nbAppendThreads =
    PropertyRegistry.getInteger(IxdaRoInternalProperty.JDBC_SOURCE_THREAD_NUMBER, 2);

  public Map<String, Object> toMap() {
    // Keys are the bean property names, e.g. "nbAppendThreads".
    return JacksonSerializer.getObjectMapper().convertValue(this, Map.class);
  }
}
