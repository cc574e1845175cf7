package com.ixdaro.source.jdbc.api.topic;

import com.ixdaro.source.jdbc.api.IPreparedStatementSupplier;
import com.ixdaro.source.jdbc.api.impl.JdbcTopic;

/**
 * A builder of {@link JdbcTopic JDBC topics} with the following required elements:
 *
 * <ul>
 *   <li>A topic name.
 *   <li>A query or an {@link IPreparedStatementSupplier} used to obtain the query.
 * </ul>
 */
public interface IJdbcTopicBuilder {

  /**
   * An {@link IJdbcTopicBuilder intermediate builder} waiting for a {@link #topicName(String)
   * topic name}.
   */
  interface INeedTopicName {

    /**
     * Sets the name of this topic.
     *
     * @param topicName The name of the topic.
     * @return An {@link INeedQueryDefinition} instance.
     */
    INeedQueryDefinition topicName(final String topicName);
  }

  /**
   * An {@link IJdbcTopicBuilder intermediate builder} waiting for a {@link #query(String) query}
   * or {@link #preparedStatement(IPreparedStatementSupplier) prepared statement}.
   */
  interface INeedQueryDefinition {

    /**
     * Sets the SQL query to run in order to query input data.
     *
     * @param query The SQL query.
     * @return A {@link ICanBuild} instance.
     */
    ICanBuild query(final String query);

    /**
     * Provide a container of the JDBC prepared statement to run in order to query input data.
     *
     * @param preparedStatement The supplier of the prepared statement that is used to query input
     *     data of this topic.
     * @return An {@link ICanBuild} instance.
     */
    ICanBuild preparedStatement(final IPreparedStatementSupplier preparedStatement);
  }

  /**
   * An {@link IJdbcTopicBuilder intermediate builder} allowing to provide optional properties and
   * {@link #build() build a JDBC topic}.
   */
  interface ICanBuild {

    /**
     * Explicitly defines the number of threads used to convert JDBC rows into the database
     * internal's format.
     *
     * @param threadCount A number of threads.
     * @return This builder.
     */
    ICanBuild appendThreads(final int threadCount);

    /**
     * Defines the number of row chunks held in the internal topic before parsing these rows.
     *
     * @param queueSize A queue size.
     * @return This builder.
     */
    ICanBuild queueSize(final int queueSize);

    /**
     * Defines the batch size of the topic.
     *
     * @param batchSize A batch size.
     * @return This builder.
     */
    ICanBuild batchSize(final int batchSize);

    /**
     * Defines the number of rows in each chunk parsed by the topic.
     *
     * @param chunkSize A chunk size.
     * @return This builder.
     */
    ICanBuild chunkSize(final int chunkSize);

    /**
     * Sets the suggested fetch size, to decide how many rows will be collected at a time from the
     * underlying connection and result set.
     *
     * <p>Choosing the fetch size can be a tricky balance between performance and memory usage.
     *
     * <p>Setting the fetch size may have no effect on some data sources
     *
     * @param fetchSize A fetch size.
     * @return A builder for chaining.
     */
    ICanBuild fetchSize(final int fetchSize);

    /**
     * Instantiate the {@link JdbcTopic JDBC topic} with the provided parameters.
     *
     * @return The built topic.
     */
    JdbcTopic build();
  }
}
