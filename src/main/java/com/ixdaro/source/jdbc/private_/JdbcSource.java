package com.ixdaro.source.jdbc.private_;

import com.ixdaro.source.common.api.IListenerKey;
import com.ixdaro.source.common.api.IMessage;
import com.ixdaro.source.common.api.IMessageChannel;
import com.ixdaro.source.common.api.IMessageChunk;
import com.ixdaro.source.common.api.SourceLoggerConstants;
import com.ixdaro.source.common.internal.IInternalSource;
import com.ixdaro.source.common.internal.SourceErrorHandler;
import com.ixdaro.source.common.internal.SourceObservabilityUtil;
import com.ixdaro.source.jdbc.api.IConnectionSupplier;
import com.ixdaro.source.jdbc.api.IJdbcSource;
import com.ixdaro.source.jdbc.api.IJdbcSourceBuilder;
import com.ixdaro.source.jdbc.api.IPreparedStatementSupplier.IPreparedStatementHolder;
import com.ixdaro.source.jdbc.api.JdbcTypesMetaData;
import com.ixdaro.source.jdbc.api.impl.JdbcTopic;
import com.ixdaro.source.jdbc.api.observability.JdbcFetchingDoneEvent;
import com.ixdaro.source.jdbc.api.observability.JdbcFetchingFailureEvent;
import com.ixdaro.source.jdbc.api.observability.JdbcRowFailureEvent;
import com.ixdaro.source.jdbc.api.report.IJdbcFetchingInfo;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.observability.Observability;
import com.ixdaro.tech.logging.common.internal.LoggerSwitcher;
import com.ixdaro.tech.observability.api.health.IHealthEventDispatcher;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.context.Scope;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetches Java objects from a {@link Connection} in several threads.
 *
 * @param <T> The type of objects that are read from the JDBC source and published in the quartet.
 */
@SuppressWarnings(
    "GuardedBy") // The fetcher is internal, we can access the methods without @GuardedBy errors
public class JdbcSource<T> implements IJdbcSource<T>, IInternalSource<String, T> {

  /** Logger. */
  private static final Logger OLD_LOGGER = LoggerFactory.getLogger(JdbcSource.class);

  /**
   * This logger is used together with OLD_LOGGER through LoggerSwitcher.select, which picks which
   * of them receives each log.
   */
  private static final Logger LOGGER = SourceLoggerConstants.JDBC_LOGGER;

  private final IJdbcSourceBuilder.IJdbcRowCreator<T> recordCreator;

  private final IConnectionSupplier connectionSupplier;

  @Getter private final String name;

  private final Map<String, JdbcTopic> topics = new HashMap<>();

  private final Map<String, JdbcTypesMetaData> cachedMetaData = new HashMap<>();

  private final ThreadPoolExecutor threadPool;

  /**
   * Number of rows an append thread should fetch in a single batch from the shared queue. Bigger
   * values may improve the throughput but they may increase the contention on the queue however
   * smaller values may have the opposite effect.
   *
   * <p><strong>Warning: this parameter will be removed in the future.</strong>
   */
  @Deprecated(since = "6.1.1", forRemoval = true)
  private final int appendBatchSize;

  /**
   * If set to true, perform some computations in order to create a parsing report at the end of the
   * loading. Set it to false for production environment.
   */
  @Getter private final boolean parsingReportEnabled;

  @Getter private final ErrorHandling sourceDefaultErrorHandling;

  JdbcSource(
      @NonNull IJdbcSourceBuilder.IJdbcRowCreator<T> recordCreator,
      @NonNull IConnectionSupplier connectionSupplier,
      @NonNull String name,
      int poolSize,
      boolean parsingReportEnabled,
      int appendBatchSize,
      ErrorHandling sourceDefaultErrorHandling) {
    this.recordCreator = recordCreator;
    this.connectionSupplier = connectionSupplier;
    this.name = name;
    // Creating the pool starts no threads. Threads start on the first submit, so a failed
    // connection test below leaves no thread running.
    this.threadPool = createThreadPool(poolSize);
    this.appendBatchSize = appendBatchSize;
    this.parsingReportEnabled = parsingReportEnabled;
    this.sourceDefaultErrorHandling = sourceDefaultErrorHandling;
    // Construction fails with IxdaRoRuntimeException when no usable connection can be opened.
    testJdbcConnection();
  }

  /**
   * Creates a new instance. The metadata is fetched from the {@link java.sql.Connection}.
   *
   * @param connectionSupplier The {@link IConnectionSupplier} giving access to the {@link
   *     Connection}
   * @param name the name of the source
   * @param poolSize the size of the thread pool
   * @param errorHandling How the source should react upon receiving invalid data
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static <T> JdbcSource<T> create(
      final IConnectionSupplier connectionSupplier,
      final String name,
      final int poolSize,
      final ErrorHandling errorHandling) {
    // The raw casts assume the nativeRows() builder is a JdbcSourceTypedBuilder whose build()
    // returns a JdbcSource. If not, a ClassCastException is thrown.
    final JdbcSourceBuilder.JdbcSourceTypedBuilder<T> builder =
        (JdbcSourceBuilder.JdbcSourceTypedBuilder)
            IJdbcSource.builder()
                .nativeRows()
                .withConnectionSupplier(connectionSupplier)
                .withName(name)
                .withPoolSize(poolSize);

    return (JdbcSource) builder.withErrorHandling(errorHandling).build();
  }

  private ThreadPoolExecutor createThreadPool(int poolSize) {
    // Core and maximum sizes are equal and the queue is unbounded. At most poolSize topic fetches
    // run at once; the others wait in the queue.
    ThreadPoolExecutor pool =
        new ThreadPoolExecutor(
            poolSize, poolSize, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    // Idle threads, core ones included, end after 10 seconds, so an idle source holds no threads.
    pool.allowCoreThreadTimeOut(true);
    return pool;
  }

  /**
   * Checks that a connection can be opened. The connection is not kept alive: it is closed at the
   * end of the method, as a {@link Connection} represents an open session with the database.
   */
  private void testJdbcConnection() {
    try (Connection connection = createConnection()) {
      // Creating a statement checks that the session can be used, not only that the driver
      // returned a connection.
      connection.createStatement();
    } catch (Exception e) {
      throw new IxdaRoRuntimeException("Could not open Jdbc connection " + connectionSupplier, e);
    }
  }

  /**
   * Returns the {@link Connection}.
   *
   * <p>{@link IConnectionSupplier#createConnection()} Throws {@link SQLException} on error.
   *
   * @return a new connection to the jdbc source
   */
  @Override
  public Connection createConnection() throws SQLException {
    return connectionSupplier.createConnection();
  }

  /**
   * Returns the names of the registered topics.
   *
   * @return the topic names
   */
  public List<String> getTopics() {
    // A copy is returned, so callers cannot change the registered topics through it.
    return new ArrayList<>(topics.keySet());
  }

  @Override
  public Map<String, IJdbcFetchingInfo> fetch(
      Collection<? extends IMessageChannel<String, T>> channels) {
    return fetch(channels, this.getSourceDefaultErrorHandling());
  }

  public Map<String, IJdbcFetchingInfo> fetch(
      final Collection<? extends IMessageChannel<String, T>> channels,
      final ErrorHandling errorHandling) {
    // Build list of channels and parameters
    Map<IMessageChannel<String, T>, List<Object>> channelsWithNullParams =
        HashMap.newHashMap(channels.size());
    //noinspection ForLoopReplaceableByForEach
    for (Iterator<? extends IMessageChannel<String, T>> iterator = channels.iterator();
        iterator.hasNext(); ) {
      IMessageChannel<String, T> channel = iterator.next();
      // A channel given twice becomes a single map key and is fetched once. The null list is
      // passed unchanged to the holder's setParameters.
      channelsWithNullParams.put(channel, null);
    }

    // Fetch data
    return fetch(channelsWithNullParams, errorHandling);
  }

  @Override
  public Map<String, IJdbcFetchingInfo> fetch(
      Map<IMessageChannel<String, T>, List<Object>> channelsAndParams) {
    return fetch(channelsAndParams, this.getSourceDefaultErrorHandling());
  }

  public Map<String, IJdbcFetchingInfo> fetch(
      final Map<IMessageChannel<String, T>, List<Object>> channelsAndParams,
      final ErrorHandling errorHandling) {
    // OpenTelemetry integration
    final List<String> listTopics =
        channelsAndParams.keySet().stream().map(IMessageChannel::getTopic).sorted().toList();
    final Span span =
        Observability.getSpanBuilder("Fetching source")
            .setAttribute(SourceObservabilityUtil.TAG_SOURCE_TYPE, "JDBC")
            .setAttribute(SourceObservabilityUtil.TAG_LIST_TOPICS, listTopics)
            .startSpan();
    try (Scope ignored = span.makeCurrent()) {
      // Call private method
      return doFetch(channelsAndParams, errorHandling);
    } catch (final Exception e) {
      span.recordException(e).setStatus(StatusCode.ERROR);
      // The exception is recorded on the span and rethrown unchanged. The span ends in every case.
      throw e;
    } finally {
      span.end();
    }
  }

  /**
   * Do the actual fetch logic
   *
   * @param channelsAndParams A map from channel to list of parameters for this channel.
   * @param errorHandling How errors are handled
   * @return a {@link Map} of the {@link IJdbcFetchingInfo}s of the fetch.
   */
  private Map<String, IJdbcFetchingInfo> doFetch(
      final Map<IMessageChannel<String, T>, List<Object>> channelsAndParams,
      final ErrorHandling errorHandling)
      throws SourceLoadingException {
    // Initialize a task for each channel
    final List<JdbcTask> tasks = new ArrayList<>();
    for (Map.Entry<IMessageChannel<String, T>, List<Object>> entry : channelsAndParams.entrySet()) {
      final IMessageChannel<String, T> channel = entry.getKey();
      // A channel whose topic was never added gets null here. The JdbcTask constructor then throws
      // a NullPointerException on topic.getName(), before any query is submitted.
      tasks.add(
          new JdbcTask(
              channel, topics.get(channel.getTopic()), entry.getValue(), errorHandling));
    }

    // Submit all the tasks to the executor
    final ExecutorCompletionService<Void> executor = new ExecutorCompletionService<>(threadPool);
    final List<Future<Void>> futures = new ArrayList<>();
    for (Callable<Void> task : tasks) {
      futures.add(executor.submit(task));
    }

    // Wait for all the tasks to be executed
    // If any task fails, the corresponding exception is thrown
    try {
      // Results are taken in completion order, so the first failing task is seen as soon as it
      // fails, even when tasks submitted earlier are still running.
      for (int i = 0; i < tasks.size(); i++) {
        // If any task fails, the corresponding exception is thrown
        executor.take().get();
      }
    } catch (final ExecutionException e) {
      // Cancel all tasks
      for (final Future<Void> future : futures) {
        // cancel(true) interrupts tasks that are still running. Finished tasks are not affected.
        future.cancel(true);
      }
      throw new SourceLoadingException(getName(), e);
    } catch (final InterruptedException e) {
      // Restore interrupted state...
      Thread.currentThread().interrupt();
      throw new SourceLoadingException(getName(), e);
    }

    // Create fetching reports
    final Map<String, IJdbcFetchingInfo> reports;
    // Reports are keyed by topic. Two channels on the same topic share one key, and the last task
    // in the list wins.
    if (parsingReportEnabled) {
      reports = new HashMap<>();
      for (JdbcTask task : tasks) {
        reports.put(task.fetchingInfo.getTopic(), task.fetchingInfo);
      }
    } else {
      // An immutable empty map is returned when reports are disabled.
      reports = Collections.emptyMap();
    }
    return reports;
  }

  /**
   * {@inheritDoc}
   *
   * @see IJdbcSource#getColumnsMapping(String)
   */
  @Override
  public Map<Integer, String> getColumnsMapping(String topicName) {
    JdbcTopic topic = topics.get(topicName);
    if (topic == null) {
      throw new IxdaRoRuntimeException(
          "A query should have been added with addTopic method for topic " + topicName);
    }
    // Metadata is cached per topic name and never evicted here. Replacing a topic through addTopic
    // keeps the metadata already cached.
    if (!cachedMetaData.containsKey(topicName)) {
      // Create statement
      try (IPreparedStatementHolder statementHolder = topic.prepareStatement(connectionSupplier)) {
        PreparedStatement statement = statementHolder.getStatement();
        cachedMetaData.put(
            topicName,
            extractMetaData(retrieveMetaDataFromStatement(statement, topic, connectionSupplier)));
      } catch (Exception e) {
        throw new IxdaRoRuntimeException(e);
      }
    }
    // Keys are 0-based positions in the order of the cached column names, e.g. [ID, NAME] gives
    // {0=ID, 1=NAME}.
    return RecordMetadata.extractIndexToName(cachedMetaData.get(topicName));
  }

  @Override
  public JdbcTypesMetaData getTypesMetaData(String channelTopic) {
    final JdbcTopic topic = topics.get(channelTopic);
    if (topic == null) {
      throw new IxdaRoRuntimeException(
          "A query should have been added with addTopic method for topic " + channelTopic);
    }
    // This shares the cache with getColumnsMapping. If the fetch throws, computeIfAbsent stores
    // nothing, so the next call tries again.
    return cachedMetaData.computeIfAbsent(channelTopic, s -> fetchJdbcMetaData(topic));
  }

  /**
   * Extract JDBC metadata from metadata
   *
   * @param metaData metadata to create record metadata from
   * @return extracted metadata
   * @throws SQLException if the metadata cannot be extracted
   */
  public static JdbcTypesMetaData extractMetaData(final ResultSetMetaData metaData)
      throws SQLException {
    final LinkedHashMap<String, Integer> columnProperties = new LinkedHashMap<>();
    try {
      // MetaData starts at 1 not 0
      final int count = metaData.getColumnCount();
      for (int i = 1; i < count + 1; i++) {
        int type = metaData.getColumnType(i);
        // Decimal columns are narrowed to an integer type when they hold no fraction. precision 9
        // always fits an int (at most 999,999,999), but precision 10 can exceed 2,147,483,647, so
        // it becomes BIGINT.
        if (type == Types.DECIMAL || type == Types.NUMERIC) {
          final int precision = metaData.getPrecision(i);
          final int scale = metaData.getScale(i);
          switch (scale) {
            case 0:
              type = precision >= 10 ? Types.BIGINT : Types.INTEGER;
              break;
            case -127:
              // Unknown decimal scale
              type = Types.BIGINT;
              break;
            // Any other scale, e.g. (12,2), becomes DOUBLE. This includes negative scales other
            // than -127.
            default:
              type = Types.DOUBLE;
          }
        }
        // The map is keyed by label. A repeated label keeps its first position but takes the type
        // of the later column.
        columnProperties.put(metaData.getColumnLabel(i), type);
      }
    } catch (SQLException e) {
      // SQLException keeps its checked type. Any other exception is wrapped in an unchecked one.
      throw e;
    } catch (Exception e) {
      throw new IxdaRoRuntimeException(e);
    }
    return new JdbcTypesMetaData(columnProperties);
  }

  /**
   * Retrieves the {@link ResultSetMetaData} of a {@link PreparedStatement} that will be executed.
   *
   * <p>The {@link ResultSetMetaData} is a description of the column names and column types. To
   * retrieve the {@link ResultSetMetaData}, there are 2 solutions:
   *
   * <ul>
   *   <li>In a lucky case, the {@link ResultSetMetaData} is retrievable from the {@link
   *       PreparedStatement}.
   *   <li>Otherwise, use the metadata statement of the {@link JdbcTopic}. Please note that this
   *       queries the remote server (e.g. via a network) at every call of {@link
   *       #retrieveMetaDataFromTopic(JdbcTopic, IConnectionSupplier)}
   * </ul>
   *
   * @param statement The statement that is about to be executed.
   * @param topic The {@link JdbcTopic} describing the query.
   * @param connectionSupplier a way to access the database.
   * @return The {@link ResultSetMetaData} of a {@link PreparedStatement} that will be executed.
   */
  public static ResultSetMetaData retrieveMetaDataFromStatement(
      final PreparedStatement statement,
      JdbcTopic topic,
      IConnectionSupplier connectionSupplier)
      throws SQLException {
    // A driver may return null here when it cannot describe the result before execution.
    final ResultSetMetaData metaData = statement.getMetaData();
    if (metaData != null) {
      return metaData;
    } else {
      final ResultSetMetaData metaData2ndTry =
          retrieveMetaDataFromTopic(topic, connectionSupplier);
      if (metaData2ndTry == null) {
        final String message =
            "This JDBC source needs to know the types of the fields in your table to work properly, but the JDBC driver you use did not provide them. "
                + "Please use a driver that provides "
                + ResultSetMetaData.class.getSimpleName()
                + " instead, or if you know that the types of the fields you are reading is correct, use IJdbcSource.builder().arrayRows() instead.";
        // JdbcTopic.prepareMetadataStatement is always empty, so a null from the statement always
        // ends here.
        throw new IxdaRoRuntimeException(message);
      }
      return metaData2ndTry;
    }
  }

  /**
   * Retrieves the {@link ResultSetMetaData} using the metadata statement of the {@link
   * JdbcTopic}.
   *
   * @param topic The {@link JdbcTopic}.
   * @return The {@link ResultSetMetaData} if there is a metadata query, otherwise {@code null}.
   */
  private static @Nullable ResultSetMetaData retrieveMetaDataFromTopic(
      JdbcTopic topic, IConnectionSupplier connectionSupplier) throws SQLException {
    final Optional<IPreparedStatementHolder> result =
        topic.prepareMetadataStatement(connectionSupplier);
    if (result.isEmpty()) {
      return null;
    }
    // populate reads the whole metadata query result into memory. The metadata comes from that
    // in-memory copy.
    try (final IPreparedStatementHolder metadataStatementHolder = result.get();
        final ResultSet resultSet = metadataStatementHolder.getStatement().executeQuery();
        final CachedRowSet cachedRowSet = RowSetProvider.newFactory().createCachedRowSet()) {
      cachedRowSet.populate(resultSet);
      return cachedRowSet.getMetaData();
    } catch (SQLException e) {
      throw e;
    } catch (Exception e) {
      throw new IxdaRoRuntimeException(e);
    }
  }

  /**
   * Get JDBC metadata from query given its topic
   *
   * @param topic the topic
   * @return the corresponding metadata
   */
  private JdbcTypesMetaData fetchJdbcMetaData(final JdbcTopic topic) {
    try {
      // Create statement
      try (IPreparedStatementHolder statementHolder = topic.prepareStatement(connectionSupplier)) {
        PreparedStatement statement = statementHolder.getStatement();
        // The statement is only prepared, never executed. The holder, and for a query topic its
        // connection, closes on return.
        return extractMetaData(retrieveMetaDataFromStatement(statement, topic, connectionSupplier));
      }
    } catch (Exception e) {
      throw new IxdaRoRuntimeException(
          "Failed to fetch the JDBC meta data for topic " + topic.getName(), e);
    }
  }

  /**
   * {@inheritDoc}
   *
   * @see IJdbcSource#addTopic(JdbcTopic)
   */
  @Override
  public void addTopic(final JdbcTopic topic) {
    // A topic with the same name replaces the earlier one.
    topics.put(topic.getName(), topic);
  }

  /**
   * {@inheritDoc}
   *
   * @see IJdbcSource#getMetaData(String)
   */
  @Override
  public LinkedHashMap<String, Integer> getMetaData(String channelTopic) {
    // The cast assumes the stored metadata map is a LinkedHashMap, as extractMetaData builds.
    return (LinkedHashMap<String, Integer>) getTypesMetaData(channelTopic).metaData();
  }

  @Override
  public void close() throws Exception {
    if (threadPool != null) {
      // shutdown lets queued and running fetches finish and does not wait for them.
      threadPool.shutdown();
    }
  }

  public IListenerKey listen(final IMessageChannel<String, T> channel) {
    throw new UnsupportedOperationException(
        "Cannot listen to channels in the Jdbc source. The 'triggers' are proprietary to each database.");
  }

  public IListenerKey listen(
      final IMessageChannel<String, T> channel, final ErrorHandling errorHandling) {
    throw new UnsupportedOperationException(
        "Cannot listen to channels in the Jdbc source. The 'triggers' are proprietary to each database.");
  }

  /**
   * Adds meta data for a specific topic to the cache.
   *
   * @param topic The topic
   * @param metaData The meta data for the topic
   */
  public void addCachedMetaData(final String topic, final JdbcTypesMetaData metaData) {
    // Overrides any cached entry. Later metadata calls for this topic then use it instead of
    // querying the database.
    cachedMetaData.put(topic, metaData);
  }

  /**
   * Creates a record at the location defined by {@link ResultSet#next()}.
   *
   * <p>The implementation must be consistent with {@link RecordMetadata#extractNameToIndex}.
   *
   * @param resultSet The {@link ResultSet} containing the data.
   * @param metaData The {@link ResultSetMetaData}. It is also available from {@link
   *     ResultSet#getMetaData()}.
   * @param nameToIndexMap The map from the column names to the column indexes. This map can be
   *     created from just the metadata. See {@link RecordMetadata#extractNameToIndex}.
   * @return A record describing the current row.
   * @throws SQLException if an error occurs while getting value from the result set. The error will
   *     be sent to the quartet.
   */
  public T createRecord(
      final ResultSet resultSet,
      final ResultSetMetaData metaData,
      final Map<String, Integer> nameToIndexMap)
      throws SQLException {
    // Called once per row on the fetching thread, with the cursor already on the row.
    return recordCreator.createRecord(resultSet, metaData, nameToIndexMap);
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "[name=" + name + ", topics=" + topics + ']';
  }

  /** Exception thrown when the translation of a JDBC row into a record has failed. */
  public static class TranslationException extends IxdaRoRuntimeException {

    /**
     * Creates {@link TranslationException} with message and cause.
     *
     * @param message The error message.
     * @param cause The cause.
     */
    public TranslationException(String message, Throwable cause) {
      super(message, cause);
    }
  }

  /**
   * A record to keep track of {@link java.sql.ResultSetMetaData} information with its associated
   * statement.
   *
   */
  private static class RecordMetadata {
    /** The {@link ResultSetMetaData} of the executed {@link ResultSet}. */
    @Getter private final ResultSetMetaData metaData;

    /**
     * Map that links the column name of a JDBC table to an index i_Col. Ensures that two different
     * identical column names will be linked to the same index independently of their cases
     * (lowercase or uppercase)
     */
    @Getter private final Map<String, Integer> nameToIndex;

    public RecordMetadata(ResultSetMetaData metaData) throws SQLException {
      this.metaData = metaData;
      this.nameToIndex = extractNameToIndex(metaData);
    }

    /**
     * Build a map of column names and index.
     *
     * @param metaData metadata to describe result set
     * @return map from column label to column index (0-based)
     * @throws SQLException if the {@link ResultSetMetaData} cannot be read
     */
    private static Map<String, Integer> extractNameToIndex(final ResultSetMetaData metaData)
        throws SQLException {
      final int columnCount = metaData.getColumnCount();
      final Map<String, Integer> nameToIndex =
          new TreeMap<>(String.CASE_INSENSITIVE_ORDER); // Ignore case of name
      for (int i = 0; i < columnCount; i++) {
        // Labels are read 1-based and stored 0-based. The map ignores case, so labels [Id, NAME,
        // id] give {id=2, NAME=1}: the later column wins.
        nameToIndex.put(metaData.getColumnLabel(i + 1), i);
      }
      return nameToIndex;
    }

    /**
     * Builds the map that goes from the column indexes to their names.
     *
     * @param metaData the extracted meta data
     * @return the index to name map
     */
    private static Map<Integer, String> extractIndexToName(JdbcTypesMetaData metaData) {
      final var columnNames = metaData.columnNames();
      // Keys are 0 to n-1 in the order of the column names.
      return IntStream.range(0, columnNames.size()).boxed().collect(Collectors.toMap(i -> i, columnNames::get));
    }
  }

  private class JdbcTask implements Callable<Void> {
    /**
     * The queue size is sampled once every this many submitted rows.
     */
    protected static final long QUEUE_SIZE_SAMPLING_PERIOD = 1_000L;
    private final JdbcTopic topic;
    private final IMessageChannel<String, T> channel;
    private final JdbcPublicationInfo publicationInfo;
    private final JdbcFetchingInfo fetchingInfo;
    private final List<Object> parameters;
    private final SourceErrorHandler<IMessage<String, T>> errorHandler;

    private JdbcTask(
        final IMessageChannel<String, T> channel,
        final JdbcTopic topic,
        final List<Object> parameters,
        final ErrorHandling errorHandling) {
      this.channel = channel;
      this.topic = topic;
      // Each task has its own counters, so concurrent fetches never share totals.
      this.publicationInfo = new JdbcPublicationInfo(0L, 0L, 0L, 0L);
      this.fetchingInfo = JdbcFetchingInfo.builder().topic(topic.getName()).build();
      this.parameters = parameters;
      this.errorHandler =
          new SourceErrorHandler<>(
              errorHandling,
              (error, message) -> {
                try {
                  // A failure inside onError is only logged, so error handling itself never throws
                  // from here.
                  message.onError(error);
                } catch (Exception exceptionWhileHandlingError) {
                  LoggerSwitcher.select(LOGGER, List.of(OLD_LOGGER))
                      .atWarn()
                      .setCause(exceptionWhileHandlingError)
                      .log(() -> "Exception while handling error.");
                }
              });
    }

    @Override
    public Void call() {
      // Initialise message to commit
      final IMessage<String, T> message = channel.newMessage(channel.getTopic());
      // The message is started before the query. Even a failed query ends with onPublished in the
      // catch below.
      message.onStarted();
      // Execute the query and get the result. Use try-with-resource to autoclose ResultSet
      final long beginning = System.nanoTime();
      // Set only once executeQuery returns. It tells a failed query apart from a failure while
      // reading rows.
      boolean successfulQuery = false;
      try (IPreparedStatementHolder statementHolder = topic.prepareStatement(connectionSupplier)) {
        // The statement text is recorded before the parameters are bound.
        fetchingInfo.setPreparedStatement(statementHolder.getStatement().toString());
        statementHolder.setParameters(parameters);
        // Get statement
        final PreparedStatement preparedStatement = statementHolder.getStatement();
        // Get result set
        try (final ResultSet result = preparedStatement.executeQuery()) {
          // Query was successful
          successfulQuery = true;
          // Set fetch size if supported
          trySetFetchSize(result);

          // Prefetch the map to access rows efficiently.
          final RecordMetadata metadata = new RecordMetadata(result.getMetaData());

          // Prepare columns
          fetchingInfo.setColumns(Collections.unmodifiableSet(metadata.getNameToIndex().keySet()));

          final int appendQueueCapacity = topic.getAppendQueueSize();
          // A bounded queue, so fetching cannot run ahead of the append threads by more than this
          // many rows.
          final LinkedBlockingQueue<T> appendQueue = new LinkedBlockingQueue<>(appendQueueCapacity);
          final List<Thread> appendThreads = new ArrayList<>();
          // Created before the append threads start. Their failures are added to it as suppressed
          // exceptions, and it is thrown only if at least one was added.
          final IxdaRoRuntimeException jdbcTaskException =
              new IxdaRoRuntimeException(
                  "Unsuccessful processing of records in Jdbc source from topic : " + topic);
          // Set once no more rows will come, or as soon as any thread fails. Append threads stop
          // after emptying the queue.
          final AtomicBoolean stopConsuming = new AtomicBoolean();

          // The deprecated source-level batch size only applies when it differs from its default
          final int batchSize =
              appendBatchSize == IJdbcSourceBuilder.DEFAULT_APPEND_BATCH_SIZE
                  ? topic.getBatchSize()
                  : appendBatchSize;
          for (int i = 0; i < topic.getNbAppendThreads(); i++) {
            final JdbcAppendRunnable r =
                new JdbcAppendRunnable(
                    channel,
                    message,
                    appendQueue,
                    batchSize,
                    stopConsuming,
                    topic.getChunkSize(),
                    publicationInfo,
                    errorHandler);
            // Plain threads, not pool threads. They live only for this task and end once stopped
            // with an empty queue.
            final Thread t = new Thread(r);
            appendThreads.add(t);
            // The handler runs on the failing thread before it ends. After join, its suppressed
            // exception is therefore visible to this thread.
            t.setUncaughtExceptionHandler(
                (thread, e) -> {
                  stopConsuming.set(true);
                  final IxdaRoRuntimeException childException =
                      new IxdaRoRuntimeException(
                          "Jdbc runnable " + thread.getName() + " exited following an unexpected error.", e);
                  jdbcTaskException.addSuppressed(childException);
                });
            t.start();
          }

          // Parse row by row
          long submittedRows = 0L;
          double avgQueueOccupancy = 0.0;
          long appendTimeNanos = 0L;
          // When next() fails, the append threads have already been stopped and joined before the
          // SQLException escapes.
          while (next(result, stopConsuming, appendThreads)) {

            // It might happen that we are stuck on the offer, this loop is to detect such cases and
            // stop pulling data from the result set while the append thread are not working.
            // We highly discourage the use of unbounded topics to avoid this deadlock situation.
            final T recordData = createRecord(result, metadata, message, stopConsuming, appendThreads, jdbcTaskException);
            // null means the row failed and the error handler accepted it. The row is skipped and
            // not counted.
            if(recordData == null) {
              continue;
            }
            long startAppend = System.nanoTime();
            // The timed offer lets this loop notice stopConsuming when the queue stays full
            // because the append threads have died.
            while (!appendQueue.offer(recordData, 100L, TimeUnit.MILLISECONDS)) {
              if (stopConsuming.get()) {
                for (final Thread t : appendThreads) {
                  // All append threads are joined before throwing, so none is still appending to
                  // the message.
                  t.join();
                }
                throw jdbcTaskException;
              }
            }

            // Post-increment, so samples are taken at rows 0, 1000, 2000, and so on.
            if (submittedRows++ % QUEUE_SIZE_SAMPLING_PERIOD == 0) {
              // Compute metrics on queue occupancy. Use local variable to avoid data race on queue.
              final int queueSize = appendQueue.size();
              // Occupancy in percentage for this info
              avgQueueOccupancy += queueSize / (double) appendQueueCapacity;
            }
            // Includes time blocked on a full queue. That time is removed from the fetching time
            // below.
            appendTimeNanos += System.nanoTime() - startAppend;
          }

          // Fetching time is the elapsed time minus time spent handing rows to the queue.
          final long fetchingTimeNanos = System.nanoTime() - beginning - appendTimeNanos;
          fetchingInfo.setFetchingTime(Duration.ofNanos(fetchingTimeNanos));
          publicationInfo.incrementExecutionTime(fetchingTimeNanos);
          publicationInfo.incrementResultSize(submittedRows);

          // Normalize queue occupancy
          final long numberOfSamples = 1 + submittedRows / QUEUE_SIZE_SAMPLING_PERIOD;
          avgQueueOccupancy /= numberOfSamples;

          fetchingInfo.setAverageQueueOccupancyRatio(avgQueueOccupancy);
          fetchingInfo.setSubmittedRows(submittedRows);

          // Wait until all the records have been pushed. May also throw the exception if one of
          // the threads handling the record have failed. In which case we'll handle it in the
          // catch clause.
          stopConsuming.set(true);
          for (final Thread t : appendThreads) {
            t.join();
          }

          // Any suppressed exception means an append thread died. The message is then committed by
          // the catch below, not published here.
          if (jdbcTaskException.getSuppressed().length > 0) {
            throw jdbcTaskException;
          }
          // Send the message
          fetchingInfo.setPublicationTime(Duration.ofNanos(publicationInfo.getPublicationTime()));
          fetchingInfo.setTotalFetchedLineCount(publicationInfo.getResultSize());
          fetchingInfo.setTotalPublishedRecords(publicationInfo.getPublishedResultSize());
          // Reached only after every append thread has ended, so the publication counters are
          // final.
          message.onPublished(publicationInfo);

          // Record the completion time
          final long totalElapsedNanos = System.nanoTime() - beginning;
          this.fetchingInfo.setCompletionTime(Duration.ofNanos(totalElapsedNanos));
          JdbcSourceMetricsUtil.recordFetchingTransaction(fetchingInfo);
          notifyCompletion();
        }
      } catch (Exception ex) {
        // Record the completion time
        final long totalElapsedNanos = System.nanoTime() - beginning;
        this.fetchingInfo.setCompletionTime(Duration.ofNanos(totalElapsedNanos));
        this.fetchingInfo.setTotalFetchedLineCount(publicationInfo.getResultSize());
        this.fetchingInfo.setTotalPublishedRecords(publicationInfo.getPublishedResultSize());
        JdbcSourceMetricsUtil.recordFetchingTransaction(fetchingInfo);

        // Failures after the query has run are not counted as failed fetches.
        if (!successfulQuery) {
          JdbcSourceMetricsUtil.recordFailedFetchingTransaction(fetchingInfo.getTopic());
        }

        try {
          notifyError(ex);
          // If handleError throws, the finally still commits the message. The exception then
          // leaves call, and doFetch cancels the other tasks.
          errorHandler.handleError(ex, message);
        } finally {
          // Commit the message with the current publication info
          message.onPublished(publicationInfo);
        }
      }
      // Always null. Failures surface only as exceptions leaving call.
      return null;
    }

    /**
     * Moves the result set to its next row. If that fails, first stops the append threads and waits for them,
     * so that none is left running.
     */
    private boolean next(final ResultSet result, final AtomicBoolean stopConsuming, final List<Thread> appendThreads)
        throws SQLException, InterruptedException {
      try {
        return result.next();
      } catch (final SQLException e) {
        stopConsuming.set(true);
        joinAll(appendThreads);
        throw e;
      }
    }

    /** Waits for the append threads, once told to stop consuming. */
    private static void joinAll(final List<Thread> appendThreads) throws InterruptedException {
      for (final Thread t : appendThreads) {
        t.join();
      }
    }

    private @Nullable T createRecord(final ResultSet result, final RecordMetadata metadata, final IMessage<String, T> message, final AtomicBoolean stopConsuming, final List<Thread> appendThreads, final IxdaRoRuntimeException jdbcTaskException)
        throws InterruptedException {
      try {
        // Create the object using the row in the result set
        return JdbcSource.this.createRecord(result, metadata.getMetaData(), metadata.getNameToIndex());
      } catch (SQLException e) {
        // The failure event is sent before the handler decides whether the row can be skipped.
        notifyError(e);

        try {
          // If the handler throws, the task stops. Otherwise the row is dropped and reading goes
          // on.
          errorHandler.handleError(e, message);
        } catch (final Exception ex) {
          stopConsuming.set(true);
          jdbcTaskException.addSuppressed(ex);
          // The append threads end before the message is committed
          joinAll(appendThreads);
          // Exception to be thrown as soon as possible
          throw jdbcTaskException;
        }
      }
      // Tells the reading loop to skip this row.
      return null;
    }

    private void trySetFetchSize(final ResultSet result) {
      try {
        // The fetch size is only a hint. A driver that rejects it is logged at info and the fetch
        // goes on.
        result.setFetchSize(topic.getFetchSize());
      } catch (final SQLException e) {
        LoggerSwitcher.select(LOGGER, List.of(OLD_LOGGER))
            .atInfo()
            .setCause(e)
            .log(
                () -> "The Jdbc driver does not support hints for the number of rows to be fetched from the database.");
      }
    }

    private void notifyCompletion() {
      IHealthEventDispatcher.onEvent(new JdbcFetchingDoneEvent(fetchingInfo));
    }

    private void notifyError(final Throwable cause) {
      IHealthEventDispatcher.onEvent(new JdbcFetchingFailureEvent(fetchingInfo, cause));
    }
  }

  @RequiredArgsConstructor(access = AccessLevel.PRIVATE)
  private class JdbcAppendRunnable implements Runnable {

    private final IMessageChannel<String, T> channel;
    private final IMessage<String, T> message;
    private final LinkedBlockingQueue<T> queue;
    private final int batchSize;
    private final AtomicBoolean stopConsuming;
    private final int chunkSize;
    private final JdbcPublicationInfo info;
    private final SourceErrorHandler<IMessage<String, T>> errorHandler;

    @Override
    public void run() {
      // Create the initial chunk
      IMessageChunk<T> chunk = message.newChunk();
      // Fill this chunk unit it reaches the expected value
      int chunkCount = 0;
      int recordsSubmitted = 0;
      long timePublished = 0;
      List<T> drainList = new ArrayList<>(batchSize);
      // Stopping alone does not end the loop: rows still queued are drained first.
      while (!stopConsuming.get() || !queue.isEmpty()) {
        final T firstRecord;
        try {
          // Poll with a timeout so that the thread notices when the consumption is stopped
          firstRecord = queue.poll(100L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          // The thread ends with this exception, and the uncaught-exception handler then sets
          // stopConsuming.
          throw new IxdaRoRuntimeException(
              "Polling has been aborted due to an InterruptedException.", e);
        }
        if(firstRecord != null) {
          drainList.add(firstRecord);
          // At most batchSize - 1 more rows are taken, so a batch holds at most batchSize rows.
          // With batchSize 1, only the polled row is taken.
          queue.drainTo(drainList, batchSize - 1);

          final long publishStart = System.nanoTime();
          // Add all data to the chunk, create next chunk as soon as needed
          for (final T recordData : drainList) {
            try {
              // A false return leaves both counters unchanged.
              if (chunk.append(recordData)) {
                recordsSubmitted++;
                chunkCount++;
                // Full chunks are appended at once. With chunkSize 100 and 250 rows this gives two
                // full chunks, and the last 50 rows are appended after the loop.
                if (chunkCount == chunkSize) {
                  message.append(chunk);
                  chunk = message.newChunk();
                  chunkCount = 0;
                }
              }
            } catch (Exception e) {
              // A failed record is reported and then handed to the error handler. If the handler
              // throws, this thread ends through its uncaught-exception handler.
              onTranslationFailure(e);
            }
          }
          timePublished += (System.nanoTime() - publishStart);
          drainList.clear();
        }
      }

      // Last chunk may be partially filled but still must be committed
      if (chunkCount > 0) {
        message.append(chunk);
      }

      // Each append thread sends the shared message once, when it ends.
      channel.send(message);
      // Totals are added only when the thread ends normally. A thread that dies adds nothing.
      info.incrementPublishedSize(recordsSubmitted);
      info.incrementPublicationTime(timePublished);
    }

    private void onTranslationFailure(final Exception e) {
      final String topicName = channel.getTopic();
      final TranslationException wrappedError =
          new TranslationException(
              "Error while translating a record in the JDBC topic " + topicName, e);
      IHealthEventDispatcher.onEvent(new JdbcRowFailureEvent(topicName, wrappedError));
      // Wrapped so that the error names the topic of the failed record.
      errorHandler.handleError(wrappedError, message);
    }
  }
}
