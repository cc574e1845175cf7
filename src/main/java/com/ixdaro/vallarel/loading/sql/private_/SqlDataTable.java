/*
 * Loads the rows returned by one SQL query into a single store, reporting each publication to the
 * loading reports. The first call to init builds the JDBC source, registers one topic holding the
 * query, discovers the store schema, calculators and column metadata, and caches that metadata on
 * the source. getSchema and loadWithinTransaction both call init first, so either one may open a
 * connection. Each load then builds a new channel from the shared source, topic and parsing info,
 * fetches the rows through it and forces a commit.
 */
package com.ixdaro.vallarel.loading.sql.private_;

import com.ixdaro.vallarel.application.internal.DataManager;
import com.ixdaro.vallarel.application.internal.loading.Schema;
import com.ixdaro.vallarel.application.internal.loading.impl.LoadingParams;
import com.ixdaro.vallarel.application.private_.loading.impl.ADataTableWithSchema;
import com.ixdaro.database.datastore.internal.transaction.impl.TransactionPerformer;
import com.ixdaro.source.common.api.IMessageChannel;
import com.ixdaro.source.common.api.report.IMessageHandler;
import com.ixdaro.source.jdbc.api.IConnectionSupplier;
import com.ixdaro.source.jdbc.api.JdbcMessageChannelFactory;
import com.ixdaro.source.jdbc.api.impl.JdbcTopic;
import com.ixdaro.source.jdbc.api.impl.ResultSetRow;
import com.ixdaro.source.jdbc.internal.SimpleConnectionSupplier;
import com.ixdaro.source.jdbc.private_.JdbcSource;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A data table fed by the result of an SQL query.
 */
public class SqlDataTable extends ADataTableWithSchema {

  /**
   * Shared by every instance, so each topic gets its own name: the first is "JDBC Topic 0", the
   * next "JDBC Topic 1", and so on.
   */
  private static final AtomicInteger INTEGER_PROVIDER = new AtomicInteger(0);

  private static final int DEFAULT_POOL_SIZE = 1;

  private final SqlLoadingParams params;

  private JdbcSource<ResultSetRow> source;

  private IMessageChannel<String, ResultSetRow> channel;

  /**
   * Set at most once by init; a later init reuses it instead of running discovery again.
   */
  private SqlParsingInfo sqlParsingInfo;

  private JdbcTopic topic;

  public SqlDataTable(
    DataManager manager,
    String storeToFeed,
    LoadingParams loadingParams,
    SqlLoadingParams params
  ) {
    super(manager, storeToFeed, loadingParams);
    this.params = params;
  }

  /**
   * Needs init to have run, since it reads source, topic and sqlParsingInfo; each call replaces
   * the previous channel.
   */
  private void createChannel() {
    final JdbcMessageChannelFactory channelFactory = new JdbcMessageChannelFactory(
      source,
      manager.getDatabaseHolder().getDatastore()
    );
    // the report
    final IMessageHandler<String> handler = new SqlMessageHandler(
      manager.getDatabaseSchemaManager().getLoadingReports(),
      storeToFeed
    );

    // populate the factory
    setOverridingType(sqlParsingInfo.getStoreSchema(), channelFactory, topic);
    // Calculated columns are keyed by the topic name and target store, as on the channel created
    // below.
    channelFactory.setCalculatedColumns(
      topic.getName(),
      storeToFeed,
      sqlParsingInfo.getCalculators()
    );
    // The handler sends publication results to the loading reports under this store's name.
    channel =
      channelFactory.createChannel(topic.getName(), storeToFeed).withMessageHandler(handler);
  }

  /**
   * The query and its parameters go into the prepared statement supplier; the thread, queue,
   * chunk, fetch and batch sizes all come from params.
   */
  private JdbcTopic createTopic(final JdbcSource<ResultSetRow> source) {
    final JdbcTopic.QueryPreparedStatementSupplier preparedStatementSupplier =
      new JdbcTopic.QueryPreparedStatementSupplier(params.getQuery(), params.getParameters());
    final JdbcTopic newTopic = JdbcTopic
      .builder()
      .topicName("JDBC Topic " + INTEGER_PROVIDER.getAndIncrement())
      .preparedStatement(preparedStatementSupplier)
      .appendThreads(params.getNbAppendThreads())
      .queueSize(params.getAppendQueueSize())
      .chunkSize(params.getChunkSize())
      .fetchSize(params.getFetchSize())
      .batchSize(params.getBatchSize())
      .build();
    // Registers the topic on the source, which the addCachedMetaData call in init later finds by
    // name.
    source.addTopic(newTopic);
    return newTopic;
  }

  protected void init() {
    // source doubles as the initialized flag because it is assigned last.
    if (source != null) {
      // Already initialized
      return;
    }
    // Connects with the URL and driver class only, passing null for both credentials.
    final IConnectionSupplier supplier = new SimpleConnectionSupplier(
      params.getUrl(),
      null,
      null,
      params.getDriverClass()
    );
    final JdbcSource<ResultSetRow> newSource = JdbcSource.create(
      supplier,
      "JDBC Source",
      DEFAULT_POOL_SIZE,
      params.getErrorHandling().toCoreErrorHandling()
    );
    final JdbcTopic newTopic = createTopic(newSource);
    // Populate metadata
    if (this.sqlParsingInfo == null) {
      this.sqlParsingInfo =
        JdbcDiscovery.discover(
          supplier,
          newTopic,
          this.params.getParameters(),
          this.manager.createStoreReader(this.storeToFeed)
        );
    }
    // Adding the metadata to the source
    newSource.addCachedMetaData(newTopic.getName(), this.sqlParsingInfo.getCachedMetaData());
    // Commit
    this.topic = newTopic;
    // Assigned last, so if an earlier step throws, source stays null and the next init starts
    // over.
    this.source = newSource;
  }

  public Schema getSchema() {
    init();
    return this.sqlParsingInfo.getStoreSchema();
  }

  @SuppressWarnings("try")
  public void loadWithinTransaction(TransactionPerformer transactionPerformer, String branch) {
    init();
    createChannel();
    // The empty list passes no fetch arguments, since the query parameters are already bound in
    // the topic's statement supplier.
    source.fetch(channel, List.of());
    // Forces the commit once the fetch call has returned.
    transactionPerformer.forceCommit();
  }

  /**
   * Forces, on the channel factory, the undictionarized data type of each field of the schema.
   */
  private static void setOverridingType(
    Schema schema,
    JdbcMessageChannelFactory channelFactory,
    JdbcTopic topic
  ) {
    // For each schema field, sets that field's undictionarized type as the override on the topic.
    schema.forEachField(
      (fieldName, type) ->
        channelFactory.setOverridingType(
          topic.getName(),
          fieldName,
          type.getUndictionarizedDataType()
        )
    );
  }
}
