package com.ixdaro.source.jdbc.api.impl;

import com.ixdaro.source.jdbc.api.IConnectionSupplier;
import com.ixdaro.source.jdbc.api.IPreparedStatementSupplier;
import com.ixdaro.source.jdbc.api.topic.IJdbcTopicBuilder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.Getter;

/**
 * A topic of a JDBC source: the query (or prepared statement) giving its rows, and how they are
 * fetched and appended.
 */
@Getter
public class JdbcTopic implements IPreparedStatementSupplier {

  /** Default number of append threads. */
  public static final int DEFAULT_APPEND_THREADS = 2;

  /** Default capacity of the queue of fetched rows. */
  public static final int DEFAULT_QUEUE_SIZE = 5000;

  /** Default number of rows an append thread takes from the queue at once. */
  public static final int DEFAULT_BATCH_SIZE = 1000;

  /** Default number of rows of a chunk. */
  public static final int DEFAULT_CHUNK_SIZE = 100;

  /** Default number of rows fetched from the database at once. */
  public static final int DEFAULT_FETCH_SIZE = 100;

  /** The name of the topic. */
  private final String name;

  /** The supplier of the statement giving the rows. */
  @Getter(AccessLevel.NONE)
  private final IPreparedStatementSupplier statementSupplier;

  /** The number of threads appending the rows to the messages. */
  private final int nbAppendThreads;

  /** The capacity of the queue of fetched rows. */
  private final int appendQueueSize;

  /** The number of rows an append thread takes from the queue at once. */
  private final int batchSize;

  /** The number of rows of a chunk. */
  private final int chunkSize;

  /** The number of rows fetched from the database at once. */
  private final int fetchSize;

  /**
   * The staged builder interfaces require a name and a query or statement before build. Every size
   * keeps its default unless its setter was called.
   */
  private JdbcTopic(final JdbcTopicBuilder builder) {
    this.name = builder.topicName;
    this.statementSupplier = builder.statementSupplier;
    this.nbAppendThreads = builder.appendThreads;
    this.appendQueueSize = builder.queueSize;
    this.batchSize = builder.batchSize;
    this.chunkSize = builder.chunkSize;
    this.fetchSize = builder.fetchSize;
  }

  /** @return a builder of topics */
  public static IJdbcTopicBuilder.INeedTopicName builder() {
    // Each builder starts from the DEFAULT_ constants.
    return new JdbcTopicBuilder();
  }

  @Override
  public IPreparedStatementHolder prepareStatement(final IConnectionSupplier connectionSupplier) throws Exception {
    // Every call prepares a new statement. The caller owns the holder and must close it; for a
    // query topic, closing it also closes the connection.
    return this.statementSupplier.prepareStatement(connectionSupplier);
  }

  /**
   * @param connectionSupplier Supplier of connection.
   * @return the statement of a query describing the columns of the topic, empty as the topic has none
   */
  public Optional<IPreparedStatementHolder> prepareMetadataStatement(final IConnectionSupplier connectionSupplier) {
    // Always empty here. Callers must therefore rely on the statement's own metadata.
    return Optional.empty();
  }

  @Override
  public String toString() {
    return "JdbcTopic[name=" + this.name + ", statement=" + this.statementSupplier + "]";
  }

  /** Builder of {@link JdbcTopic topics}. */
  private static final class JdbcTopicBuilder
      implements IJdbcTopicBuilder.INeedTopicName, IJdbcTopicBuilder.INeedQueryDefinition, IJdbcTopicBuilder.ICanBuild {

    private String topicName;
    private IPreparedStatementSupplier statementSupplier;
    private int appendThreads = DEFAULT_APPEND_THREADS;
    private int queueSize = DEFAULT_QUEUE_SIZE;
    private int batchSize = DEFAULT_BATCH_SIZE;
    private int chunkSize = DEFAULT_CHUNK_SIZE;
    private int fetchSize = DEFAULT_FETCH_SIZE;

    @Override
    public IJdbcTopicBuilder.INeedQueryDefinition topicName(final String topicName) {
      this.topicName = topicName;
      return this;
    }

    @Override
    public IJdbcTopicBuilder.ICanBuild query(final String query) {
      // A query given as plain text binds no parameters of its own.
      return preparedStatement(new QueryPreparedStatementSupplier(query, List.of()));
    }

    @Override
    public IJdbcTopicBuilder.ICanBuild preparedStatement(final IPreparedStatementSupplier preparedStatement) {
      this.statementSupplier = preparedStatement;
      return this;
    }

    @Override
    public IJdbcTopicBuilder.ICanBuild appendThreads(final int threadCount) {
      this.appendThreads = threadCount;
      return this;
    }

    @Override
    public IJdbcTopicBuilder.ICanBuild queueSize(final int queueSize) {
      this.queueSize = queueSize;
      return this;
    }

    @Override
    public IJdbcTopicBuilder.ICanBuild batchSize(final int batchSize) {
      this.batchSize = batchSize;
      return this;
    }

    @Override
    public IJdbcTopicBuilder.ICanBuild chunkSize(final int chunkSize) {
      this.chunkSize = chunkSize;
      return this;
    }

    @Override
    public IJdbcTopicBuilder.ICanBuild fetchSize(final int fetchSize) {
      this.fetchSize = fetchSize;
      return this;
    }

    @Override
    public JdbcTopic build() {
      return new JdbcTopic(this);
    }
  }

  /**
   * Prepares a query on a new connection and binds its parameters; the holder closes both the
   * statement and the connection.
   */
  public static class QueryPreparedStatementSupplier implements IPreparedStatementSupplier {

    private final String query;

    private final List<Object> parameters;

    /**
     * @param query The SQL query.
     * @param parameters The parameters of the query, in order.
     */
    public QueryPreparedStatementSupplier(final String query, final List<Object> parameters) {
      this.query = query;
      this.parameters = parameters;
    }

    @Override
    public IPreparedStatementHolder prepareStatement(final IConnectionSupplier connectionSupplier) throws Exception {
      // Each call opens its own connection, which is owned by the holder once it is returned.
      final Connection connection = connectionSupplier.createConnection();
      try {
        final PreparedStatement statement = connection.prepareStatement(this.query);
        final IPreparedStatementHolder holder = new IPreparedStatementHolder() {
          @Override
          public PreparedStatement getStatement() {
            return statement;
          }

          @Override
          public void close() throws Exception {
            // If closing the statement throws, the connection is still closed and the second
            // exception is added as suppressed.
            try (connection; statement) {
              // closes the statement then the connection
            }
          }

          @Override
          public String toString() {
            return statement.toString();
          }
        };
        // Binding happens before the holder is returned, so a binding failure reaches the catch
        // below.
        holder.setParameters(this.parameters);
        return holder;
      } catch (final Exception e) {
        // On failure the caller never receives a holder, so the connection is closed here before
        // the exception is rethrown.
        connection.close();
        throw e;
      }
    }

    @Override
    public String toString() {
      return this.query;
    }
  }
}
