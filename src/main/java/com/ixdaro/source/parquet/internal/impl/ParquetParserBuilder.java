package com.ixdaro.source.parquet.internal.impl;

import com.ixdaro.database.datastore.api.IDatastore;
import com.ixdaro.source.common.api.report.IMessageHandler;
import com.ixdaro.source.common.api.report.impl.LogMessageHandler;
import com.ixdaro.source.common.internal.IInternalSource;
import com.ixdaro.source.parquet.api.IParquetParser;
import com.ixdaro.source.parquet.api.IParquetParserBuilder;
import com.ixdaro.source.parquet.api.IParquetReaderFactory;
import com.ixdaro.source.parquet.api.impl.BatchedParquetReaderFactory;
import com.ixdaro.source.parquet.api.impl.RegularParquetReaderFactory;
import com.ixdaro.tech.concurrency.internal.util.NamedThreadFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

/**
 * Builder of a {@link ParquetParser}.
 */
public class ParquetParserBuilder implements IParquetParserBuilder {

    /** The default number of threads used when reading parquet files. */
    protected static final int DEFAULT_NUMBER_OF_THREADS = 1;

    /** Reference to the datastore. */
    protected IDatastore datastore;

    /** See {@link ParquetParserBuilder#withNumberOfThreads}. */
    protected int numberOfThreads = DEFAULT_NUMBER_OF_THREADS;

    /** See {@link ParquetParserBuilder#withExecutorService}. */
    protected ExecutorService executorService;

    /** See {@link ParquetParserBuilder#withReaderFactory}. */
    protected IParquetReaderFactory factory;

    /** See {@link ParquetParserBuilder#withPattern}. */
    protected Pattern pattern;

    /** See {@link ParquetParserBuilder#withMessageHandler}. */
    protected IMessageHandler<String> messageHandler = new LogMessageHandler();

    /** See {@link ParquetParserBuilder#withErrorHandling}. */
    protected IInternalSource.ErrorHandling errorHandling = IInternalSource.ErrorHandling.FAIL_FAST;

    /**
     * Public constructor.
     *
     * @param datastore the datastore.
     */
    public ParquetParserBuilder(IDatastore datastore) {
        this.datastore = datastore;
    }

    /**
     * The default is FAIL_FAST. Unlike the other setters, this returns the concrete builder type.
     */
    public ParquetParserBuilder withErrorHandling(IInternalSource.ErrorHandling errorHandling) {
        this.errorHandling = errorHandling;
        return this;
    }

    /**
     * Assign a file search pattern such that only the parquet files whose name matches this pattern
     * will be loaded.
     *
     * <pre>{@code
     * Pattern parquetPattern = Pattern.compile(END_WITH_PARQUET);
     *
     * parquetStoreSource
     *   .fromFile(
     *        SourceChannel.of(
     *          users,
     *          "pathToFile",
     *          numberOfBatches,
     *          parquetPattern);
     * }</pre>
     *
     * @param pattern the parquet file name pattern
     * @return a {@link ParquetParserBuilder}
     */
    @Override
    public IParquetParserBuilder withPattern(Pattern pattern) {
        // Left null unless this is called; the parser receives it as is.
        this.pattern = pattern;
        return this;
    }

    /**
     * Assign a message handler to the parser.
     *
     * @param messageHandler the message handler
     * @return a {@link ParquetParserBuilder}
     * @see IMessageHandler
     */
    @Override
    public IParquetParserBuilder withMessageHandler(IMessageHandler<String> messageHandler) {
        // Replaces the default LogMessageHandler.
        this.messageHandler = messageHandler;
        return this;
    }

    /** See {@link IParquetParserBuilder#withNumberOfThreads(int)}. */
    @Override
    public IParquetParserBuilder withNumberOfThreads(int numberOfThreads) {
        // Stored without any check; see createExecutor for what a value below one does.
        this.numberOfThreads = numberOfThreads;
        return this;
    }

    /** See {@link IParquetParserBuilder#withExecutorService}. */
    @Override
    public IParquetParserBuilder withExecutorService(ExecutorService executorService) {
        // When set, the builder creates no pool of its own and the thread count goes unused.
        this.executorService = executorService;
        return this;
    }

    /** See {@link IParquetParserBuilder#withBatchSize(int)}. */
    @Override
    public IParquetParserBuilder withBatchSize(int batchSize) {
        // Replaces any factory set before; whichever of withBatchSize, nonBatched or
        // withReaderFactory is called last wins.
        return this.withReaderFactory(new BatchedParquetReaderFactory(batchSize));
    }

    /** See {@link IParquetParserBuilder#nonBatched()}. */
    @Override
    public IParquetParserBuilder nonBatched() {
        return this.withReaderFactory(new RegularParquetReaderFactory());
    }

    /**
     * See {@link #withBatchSize(int)} and {@link #nonBatched()} for batched and non-batched parsing.
     *
     * @see IParquetReaderFactory
     */
    @Override
    public IParquetParserBuilder withReaderFactory(IParquetReaderFactory factory) {
        this.factory = factory;
        return this;
    }

    /** Build the {@link IParquetParser}. */
    @Override
    public IParquetParser build() {
        // The executor and the factory are either supplied by the client or default ones
        boolean isExecutorSupplied = executorService != null;
        // A new fixed pool is created on every build() call when no executor was supplied, so
        // building twice gives two pools. The flag passed to the parser below is true only in that
        // case.
        final ExecutorService executorToUse =
                isExecutorSupplied ? executorService : createExecutor();

        // Without an explicit factory, the batched default from defaultFactory() is used; a
        // subclass can change that default by overriding it.
        final IParquetReaderFactory factoryToUse = factory != null ? factory : defaultFactory();

        return new ParquetParser(
                this.datastore,
                factoryToUse,
                executorToUse,
                this.messageHandler,
                !isExecutorSupplied,
                this.pattern,
                this.errorHandling);
    }

    /** Creates an executor. */
    private ExecutorService createExecutor() {
        final NamedThreadFactory threadFactory = new NamedThreadFactory("parquet-parser");
        // numberOfThreads is read only here, so it is ignored when an executor was supplied. A
        // value of zero or less makes newFixedThreadPool throw IllegalArgumentException at build
        // time, not when the value is set.
        return Executors.newFixedThreadPool(this.numberOfThreads, threadFactory);
    }

    /**
     * Returns the default parquet reader factory, a {@link
     * BatchedParquetReaderFactory#BatchedParquetReaderFactory()}.
     *
     * @return the default reader factory.
     */
    protected IParquetReaderFactory defaultFactory() {
        return new BatchedParquetReaderFactory();
    }
}
