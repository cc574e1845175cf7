/*
 * Loads Parquet files, from a local path or a cloud directory, into the datastore's stores, one
 * block of rows per store per batch. The public parse methods pick the files to load and wrap each
 * one as a task. Directory loads run those tasks on the executor and wait for them all. Each task
 * opens the file, counts its rows from the footer metadata, builds a reader whose converters
 * follow the store mappings, and writes each row into one transaction block per mapping. Blocks
 * are handed to the transaction manager every 1024 rows, and once more for the last partial batch.
 * Every file, whether it loads or fails, ends with a completion event and message carrying its
 * timing and row counts.
 */
package com.ixdaro.source.parquet.internal.impl;

import com.ixdaro.cloud.common.api.entity.ICloudDirectory;
import com.ixdaro.cloud.common.api.entity.ICloudEntity;
import com.ixdaro.cloud.common.api.entity.ICloudEntityChannelFactory;
import com.ixdaro.cloud.common.api.entity.ICloudEntityPath;
import com.ixdaro.database.datastore.api.IDatastore;
import com.ixdaro.database.datastore.api.transaction.NoTransactionException;
import com.ixdaro.database.datastore.api.transaction.advanced.BlockOptions;
import com.ixdaro.database.datastore.api.transaction.advanced.ITransactionRecordBlock;
import com.ixdaro.database.datastore.api.transaction.advanced.ITransactionRecordBlockFactory;
import com.ixdaro.database.datastore.internal.IInternalDatastore;
import com.ixdaro.database.datastore.internal.transaction.IInternalTransactionManager;
import com.ixdaro.source.common.api.SourceLoggerConstants;
import com.ixdaro.source.common.api.report.IMessageHandler;
import com.ixdaro.source.common.internal.IInternalSource;
import com.ixdaro.source.common.internal.SourceErrorHandler;
import com.ixdaro.source.parquet.api.IParquetParser;
import com.ixdaro.source.parquet.api.IParquetReader;
import com.ixdaro.source.parquet.api.IParquetReaderFactory;
import com.ixdaro.source.parquet.api.IParquetRecord;
import com.ixdaro.source.parquet.api.IParquetRecordToObject;
import com.ixdaro.source.parquet.api.IStoreToParquetMapping;
import com.ixdaro.source.parquet.api.observability.IParquetParsingInfo;
import com.ixdaro.source.parquet.api.observability.ParquetParsingDoneEvent;
import com.ixdaro.source.parquet.api.observability.ParquetParsingFailureEvent;
import com.ixdaro.source.parquet.api.parsers.IParquetFieldParsers;
import com.ixdaro.source.parquet.internal.observability.impl.ParquetParsingInfo;
import com.ixdaro.source.parquet.private_.IParquetConverterFactory;
import com.ixdaro.source.parquet.private_.IParquetMappingProvider;
import com.ixdaro.source.parquet.private_.ParquetParserMetricsUtil;
import com.ixdaro.source.parquet.private_.impl.ParquetConverterFactory;
import com.ixdaro.source.parquet.private_.impl.PivotReadSupport;
import com.ixdaro.tech.chunks.api.table.ITableWithDefaultValueWriter;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.logging.common.internal.LoggerSwitcher;
import com.ixdaro.tech.observability.api.health.IHealthEventDispatcher;
import com.ixdaro.tech.records.api.IRecordReader;

import java.io.IOException;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.parquet.conf.HadoopParquetConfiguration;
import org.apache.parquet.conf.ParquetConfiguration;
import org.apache.parquet.hadoop.ParquetFileReader;
import org.apache.parquet.hadoop.api.ReadSupport;
import org.apache.parquet.io.InputFile;
import org.apache.parquet.io.LocalInputFile;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Parquet parser implementation. */
public final class ParquetParser implements IParquetParser {

	/**
	 * Both loggers are handed to LoggerSwitcher when a skipped file is logged.
	 */
	private static final Logger OLD_LOGGER = LoggerFactory.getLogger(ParquetParser.class);

	private static final Logger LOGGER = SourceLoggerConstants.PARQUET_LOGGER;

	/** Max size of a pivot block. */
	static final int MAX_BLOCK_SIZE = 1024;

	/** Datastore target of this parser. */
	private final IInternalDatastore datastore;
	/** Executor service used to parallelize the parsing of distinct files. */
	private final ExecutorService executorService;
	/** Should the {@link #executorService} be stopped when closing this parser. */
	private final boolean ownedExecutor;
	/** A factory that creates parquet readers. */
	private final IParquetReaderFactory readerFactory;
	/** Predicate selecting the files to include, built from the given {@link Pattern}. */
	private final Predicate<String> pattern;
	/** Error handler used to report errors during the parsing. */
	private final SourceErrorHandler<String> errorHandler;
	/** Message handler used to report the results of the parsing. */
	private final IMessageHandler<String> messageHandler;

	/** Create a parquet parser. */
	public ParquetParser(
			IDatastore datastore,
			IParquetReaderFactory readerFactory,
			ExecutorService executorService,
			IMessageHandler<String> messageHandler,
			boolean ownedExecutor,
			final @Nullable Pattern pattern,
			IInternalSource.ErrorHandling errorHandling) {
		// The cast fails at construction if the given datastore is not an IInternalDatastore; the
		// parsing code needs its transaction manager.
		this.datastore = (IInternalDatastore) datastore;
		this.executorService = executorService;
		this.messageHandler = messageHandler;
		this.ownedExecutor = ownedExecutor;
		this.readerFactory = readerFactory;
		// With no pattern every file name passes. Otherwise asMatchPredicate needs the whole
		// string to match: ".*\\.parquet" accepts "/data/a.parquet" but "a" does not.
		this.pattern = pattern == null ? path -> true : pattern.asMatchPredicate();
		// Each error that reaches this handler raises a failure health event and is passed to the
		// message handler. The errorHandling mode decides, inside SourceErrorHandler, whether the
		// error goes further.
		this.errorHandler =
				new SourceErrorHandler<>(
						errorHandling,
						(ex, path) -> {
							IHealthEventDispatcher.onEvent(new ParquetParsingFailureEvent(path, ex));
							messageHandler.onError(path, ex);
						});
	}

	@Override
	public void close() {
		// An executor supplied by the caller is left running; shutdown stops new tasks and does
		// not wait for running ones.
		if (this.ownedExecutor) {
			this.executorService.shutdown();
		}
	}

	/**
	 * Entry point for one local file; it runs wholly on the calling thread, which inside
	 * parse(Path, ...) is an executor thread.
	 */
	public void parseInOneThread(
			InputFile inputFile,
			ParquetConfiguration parquetConfiguration,
			IParquetFieldParsers parsers,
			IStoreToParquetMapping firstMapping,
			IStoreToParquetMapping... moreMappings) {
		final Instant processStart = Instant.now();
		final ParquetConverterFactory[] factories = createFactories(parsers, firstMapping, moreMappings);
		// This string names the file in errors, events and messages; for a NamedLocalInputFile it
		// is "LocalInputFile(<path>)".
		final String path = inputFile.toString();
		final ParquetParsingInfo partialInfo = initPartialInfo();
		try {
			try (IParquetReader<IParquetRecord> parquetReader =
					createParquetReader(inputFile, parquetConfiguration, factories)) {
				// The row count is read from the footer through a separate ParquetFileReader
				// before any row is read, and it caps the read loop.
				parseInOneThread(parquetReader, partialInfo, factories, path, countParquetRows(inputFile, inputFile));
			}

		} catch (IOException | ParquetReadingException e) {
			// Failures while opening the reader or reading metadata end up here. Per-row failures
			// are handled inside the loop and do not reach this catch.
			errorHandler.handleError(e, path);
		} finally {
			ParquetParserMetricsUtil.recordFetchingTransaction(partialInfo, firstMapping.getStoreName());
			notifyCompletion(path, partialInfo, getFileSize(inputFile), processStart);
		}
	}

	/**
	 * Cloud counterpart of the local-file variant. The channel stays open for both the row count
	 * and the read, and it is closed after the reader.
	 */
	public <EntityT extends ICloudEntity> void parseInOneThread(
			ICloudEntityPath<EntityT> path,
			ParquetConfiguration parquetConfiguration,
			ICloudEntityChannelFactory<EntityT> factory,
			IParquetFieldParsers parsers,
			IStoreToParquetMapping firstMapping,
			IStoreToParquetMapping... moreMappings)
			throws NoTransactionException {
		final Instant processStart = Instant.now();
		final String pathString = path.toString();
		final ParquetParsingInfo partialInfo = initPartialInfo();
		try {
			try (SeekableByteChannel channel = factory.createChannel(path)) {
				final ParquetConverterFactory[] factories = createFactories(parsers, firstMapping, moreMappings);
				ChannelInputStream stream = new ChannelInputStream(channel);
				// The row count is taken from the same stream the reader will use, before the
				// reader is created.
				long availableRecords = countParquetRows(stream, path);
				try (IParquetReader<IParquetRecord> reader =
						createParquetReader(stream, parquetConfiguration, factories)) {
					parseInOneThread(reader, partialInfo, factories, pathString, availableRecords);
				}
			}
		} catch (IOException | ParquetReadingException e) {
			// Like the local variant, but the file size comes from the entity length and not from
			// the input file.
			errorHandler.handleError(e, pathString);
		} finally {
			notifyCompletion(pathString, partialInfo, path.getLength(), processStart);
			ParquetParserMetricsUtil.recordFetchingTransaction(partialInfo, firstMapping.getStoreName());
		}
	}

	/**
	 * Reads at most limit rows and writes row k of each batch into slot k of every store's block.
	 * A full block is handed to the transaction manager and a fresh one created. Rows left over
	 * are published with the block size cut to their count. Example: 2500 rows give flushes at
	 * 1024 and 2048, then 452 rows published by publishRemainingRecords; recordPublished ends at
	 * 2500.
	 */
	private void parseInOneThread(
			IParquetReader<IParquetRecord> parquetReader,
			ParquetParsingInfo partialInfo,
			ParquetConverterFactory[] parquetConverterFactories,
			String path,
			long limit)
			throws NoTransactionException {
		final IInternalTransactionManager tm = this.datastore.getTransactionManager();
		// One block factory per converter factory, in the same order, so blocks.get(i) always
		// pairs with parquetConverterFactories[i].
		final List<ITransactionRecordBlockFactory> blockFactories =
				Stream.of(parquetConverterFactories)
						.map(
								factory ->
										tm.createUnsafeBlockFactory(
												factory.getStoreName(), MAX_BLOCK_SIZE, BlockOptions.defaults()))
						.toList();
		// Collected into an ArrayList because flushFullBlocks replaces entries with set;
		// Stream.toList would return an unmodifiable list.
		final List<ITransactionRecordBlock> blocks =
				blockFactories.stream()
						.map(ITransactionRecordBlockFactory::createBlock)
						.collect(Collectors.toCollection(ArrayList::new));
		final LoadingStatistics stats = new LoadingStatistics();
		int recordIdx = 0;
		try {
			// The footer row count bounds the loop, and a null read ends it early.
			for (long i = 0; i < limit; i++) {
				try {
					IParquetRecord parquetRecord;
					long readStart = System.nanoTime();
					parquetRecord = parquetReader.read();
					stats.readNanos += System.nanoTime() - readStart;
					if (parquetRecord == null) {
						break;
					}
					final long parseStart = System.nanoTime();
					writeRecordToBlocks(blocks, parquetRecord, recordIdx, parquetConverterFactories);
					stats.parseNanos += System.nanoTime() - parseStart;
					// recordIdx grows only after a row is fully written. If a row throws partway,
					// its slot is reused by the next row, which overwrites the partial values.
					if (++recordIdx == MAX_BLOCK_SIZE) {
						stats.publishNanos += flushFullBlocks(blocks, blockFactories, tm);
						stats.recordPublished += MAX_BLOCK_SIZE;
						recordIdx = 0;
					}
				} catch (Exception e) {
					partialInfo.getExceptions().add(e);
					errorHandler.handleError(e, path);
				}
			}

			// When the row count is an exact multiple of 1024, nothing is left here, since the
			// last flush already published every row.
			if (recordIdx != 0) {
				stats.publishNanos += publishRemainingRecords(blocks, tm, recordIdx);
				stats.recordPublished += recordIdx;
			}
		} finally {
			// Set in finally, so a load that stops on an error still reports the rows published
			// and the time spent before it stopped.
			partialInfo.setRecordCount(stats.recordPublished);
			partialInfo.setAggregatedReadingTime(Duration.ofNanos(stats.readNanos));
			partialInfo.setAggregatedParsingTime(Duration.ofNanos(stats.parseNanos));
			partialInfo.setAggregatedPublicationTime(Duration.ofNanos(stats.publishNanos));
		}
	}

	/** Publish full blocks and create new ones via factories. Returns the elapsed nanos. */
	private long flushFullBlocks(
			List<ITransactionRecordBlock> blocks,
			List<ITransactionRecordBlockFactory> blockFactories,
			IInternalTransactionManager tm) {
		// Only the hand-off to the transaction manager is timed; creating the replacement blocks
		// is outside the measured interval.
		final long start = System.nanoTime();
		blocks.forEach(tm::addRecords);
		long elapsed = System.nanoTime() - start;
		// Each published block is replaced at the same index, which keeps the block-to-factory
		// pairing for the next batch.
		for (int i = 0; i < blockFactories.size(); i++) {
			blocks.set(i, blockFactories.get(i).createBlock());
		}
		return elapsed;
	}

	/** Partially fill and publish the last remaining blocks. Returns the elapsed nanos. */
	private long publishRemainingRecords(
			List<ITransactionRecordBlock> blocks, IInternalTransactionManager tm, int count) {
		final long start = System.nanoTime();
		// Cuts each block to the rows actually written, so the unused slots past count are not
		// published.
		blocks.forEach(block -> block.setSize(count));
		blocks.forEach(tm::addRecords);
		return System.nanoTime() - start;
	}

	/**
	 * Running totals for one file: reading, converting and publishing time in nanoseconds, plus
	 * the number of rows handed to the transaction manager.
	 */
	private static class LoadingStatistics {
		long readNanos = 0L;
		long parseNanos = 0L;
		long publishNanos = 0L;
		int recordPublished = 0;
	}

	/**
	 * Partially initializes the fields of a {@link ParquetParsingInfo}.
	 *
	 * @return The initialized parquet parsing info.
	 */
	public static ParquetParsingInfo initPartialInfo() {
		// byteCount stays -1 until notifyCompletion sets the real size; the exceptions list is
		// mutable so the read loop can append to it.
		return ParquetParsingInfo.builder()
				.byteCount(-1L)
				.recordCount(0L)
				.creationTime(Instant.now())
				.elapsedTime(Duration.ZERO)
				.aggregatedTime(Duration.ZERO)
				.aggregatedReadingTime(Duration.ZERO)
				.aggregatedParsingTime(Duration.ZERO)
				.aggregatedPublicationTime(Duration.ZERO)
				.exceptions(new ArrayList<>())
				.build();
	}

	/**
	 * Creates {@link ParquetConverterFactory Parquet converter factories} from the given {@link
	 * IStoreToParquetMapping} and {@link IParquetFieldParsers}.
	 *
	 * @param parsers Field parsers to be used in the created factories.
	 * @param firstMapping First mapping against which to create an array of converter factories.
	 * @param moreMappings More mappings against which to create an array of converter factories.
	 * @return An array of {@link ParquetConverterFactory converter factories}.
	 */
	private ParquetConverterFactory[] createFactories(
			IParquetFieldParsers parsers,
			IStoreToParquetMapping firstMapping,
			IStoreToParquetMapping... moreMappings) {
		// One converter factory per mapping, in argument order: firstMapping at index 0,
		// moreMappings[i - 1] at index i. That order later sets which block each mapping fills.
		final int numberOfMappings = moreMappings.length + 1;
		final ParquetConverterFactory[] parquetConverterFactories =
				new ParquetConverterFactory[numberOfMappings];
		parquetConverterFactories[0] = createParquetConverterFactory(this.datastore, parsers, firstMapping);
		for (int i = 1; i < numberOfMappings; i++) {
			parquetConverterFactories[i] =
					createParquetConverterFactory(this.datastore, parsers, moreMappings[i - 1]);
		}
		return parquetConverterFactories;
	}

	/**
	 * Notify completion of a parquet process by an {@link ParquetParsingDoneEvent} and a message
	 * reported to the {@link #messageHandler}.
	 *
	 * @param path Path of the processed parquet file.
	 * @param partialInfo Partial generated parquet parsing info.
	 * @param sizeInBytes Size of the processed file, in bytes.
	 * @param processStart Instant at which the process started.
	 */
	private void notifyCompletion(
			String path, ParquetParsingInfo partialInfo, long sizeInBytes, Instant processStart) {
		// Elapsed and aggregated times are both the wall time since processStart. creationTime is
		// replaced with processStart, not kept from initPartialInfo.
		final Duration elapsedTime = Duration.between(processStart, Instant.now());
		final IParquetParsingInfo completeInfo =
				partialInfo
						.toBuilder()
						.byteCount(sizeInBytes)
						.creationTime(processStart)
						.elapsedTime(elapsedTime)
						.aggregatedTime(elapsedTime)
						.build();
		IHealthEventDispatcher.onEvent(new ParquetParsingDoneEvent(path, completeInfo));
		this.messageHandler.onMessagePublished(path, completeInfo);
	}

	/**
	 * Gets a number of rows in a parquet file.
	 *
	 * @param stream The data of the file from which to get the number of records.
	 * @param path Path of the parquet file, used only for error reporting.
	 * @return The number of rows in a parquet input file.
	 */
	private static long countParquetRows(final InputFile stream, Object path) {
		// Opening the file reads its footer, where getRecordCount sums the row counts of all row
		// groups.
		try (final ParquetFileReader reader = ParquetFileReader.open(stream)) {
			return reader.getRecordCount();
		} catch (IOException | RuntimeException e) {
			// Reported as a reading error of the file, that the error handling may skip
			throw new ParquetReadingException(new IxdaRoRuntimeException("Could read parquet metadata of file " + path + ".", e));
		}
	}

	/**
	 * Used in a finally block; an IOException here becomes an unchecked exception.
	 */
	private static long getFileSize(InputFile inputFile) {
		try {
			return inputFile.getLength();
		} catch (IOException e) {
			throw new IxdaRoRuntimeException(
					"Could read parquet metadata of file " + inputFile + ".", e);
		}
	}

	@Override
	public void parse(
			Path filepath,
			ParquetConfiguration parquetConfiguration,
			@Nullable IParquetFieldParsers parsers,
			IStoreToParquetMapping firstMapping,
			IStoreToParquetMapping... moreMappings)
			throws NoTransactionException, IOException {
		// The directory walk and the file checks run fully before any task is submitted. A
		// size-read failure in considerFile is thrown from here as an unchecked exception.
		Collection<Runnable> tasks =
				walkParquetResource(filepath)
						.map(
								file ->
										(Runnable)
												() ->
														ParquetParser.this.parseInOneThread(
																new NamedLocalInputFile(file),
																parquetConfiguration,
																parsers,
																firstMapping,
																moreMappings))
						.collect(Collectors.toCollection(ArrayDeque::new));
		submitAndWaitForParsingCompletion(filepath.toString(), tasks);
	}

	@Override
	public <EntityT extends ICloudEntity> void parse(
			ICloudDirectory<EntityT> directory,
			ICloudEntityChannelFactory<EntityT> factory,
			@Nullable IParquetFieldParsers parsers,
			IStoreToParquetMapping firstMapping,
			IStoreToParquetMapping... moreMappings)
			throws NoTransactionException {
		// Uses a default Hadoop-backed configuration when the caller gives none.
		ParquetConfiguration parquetConfiguration = new HadoopParquetConfiguration();
		parse(directory, parquetConfiguration, factory, parsers, firstMapping, moreMappings);
	}

	@Override
	public <EntityT extends ICloudEntity> void parse(
			ICloudDirectory<EntityT> directory,
			ParquetConfiguration parquetConfiguration,
			ICloudEntityChannelFactory<EntityT> factory,
			@Nullable IParquetFieldParsers parsers,
			IStoreToParquetMapping firstMapping,
			IStoreToParquetMapping... moreMappings)
			throws NoTransactionException {
		// Same flow as the local directory load, with file names and sizes taken from the
		// directory's recursive listing.
		Collection<Runnable> tasks =
				walkParquetResource(directory)
						.map(
								file ->
										(Runnable)
												() ->
														ParquetParser.this.parseInOneThread(
																file, parquetConfiguration, factory, parsers, firstMapping, moreMappings))
						.collect(Collectors.toCollection(ArrayDeque::new));
		submitAndWaitForParsingCompletion(directory.toString(), tasks);
	}

	@Override
	public <EntityT extends ICloudEntity> void parse(
			final ICloudEntityPath<EntityT> file,
			ICloudEntityChannelFactory<EntityT> factory,
			@Nullable IParquetFieldParsers parsers,
			IStoreToParquetMapping firstMapping,
			IStoreToParquetMapping... moreMappings)
			throws NoTransactionException {
		// Default Hadoop-backed configuration, as in the directory overload.
		ParquetConfiguration parquetConfiguration = new HadoopParquetConfiguration();
		parse(file, parquetConfiguration, factory, parsers, firstMapping, moreMappings);
	}

	@Override
	public <EntityT extends ICloudEntity> void parse(
			final ICloudEntityPath<EntityT> file,
			ParquetConfiguration parquetConfiguration,
			ICloudEntityChannelFactory<EntityT> factory,
			@Nullable IParquetFieldParsers parsers,
			IStoreToParquetMapping firstMapping,
			IStoreToParquetMapping... moreMappings)
			throws NoTransactionException {

		// A file that fails the checks is logged and skipped without any error or completion
		// event. An accepted file is parsed on the calling thread, not on the executor.
		if (!considerFile(file)) {
			LoggerSwitcher.select(LOGGER, List.of(OLD_LOGGER))
					.atInfo()
					.log(() -> "Ignoring file " + file);
			return;
		}
		parseInOneThread(file, parquetConfiguration, factory, parsers, firstMapping, moreMappings);
	}

	private Stream<Path> walkParquetResource(Path dirPath) throws IOException {
		// The walk is recursive and includes the root, so a single regular file passed as filepath
		// is also loaded.
		return Files.walk(dirPath).filter(this::considerFile);
	}

	private <EntityT extends ICloudEntity> Stream<ICloudEntityPath<EntityT>> walkParquetResource(
			ICloudDirectory<EntityT> directory) {
		return directory.listEntities(true).stream().filter(this::considerFile);
	}

	/**
	 * Keeps regular, non-empty files that do not end with ".crc". The pattern is tested against
	 * the full path string, not only the file name.
	 */
	private boolean considerFile(Path file) {
		try {
			return Files.isRegularFile(file)
					&& Files.size(file) > 0
					&& !file.getFileName().toString().endsWith(".crc")
					&& this.pattern.test(file.toString());
		} catch (IOException e) {
			throw new IxdaRoRuntimeException("Cannot read file size of " + file + ".", e);
		}
	}

	/**
	 * For cloud entities the pattern is tested against the entity name only, unlike the local
	 * check, which uses the full path.
	 */
	private boolean considerFile(ICloudEntityPath<?> file) {
		return file.getLength() > 0
				&& !file.getName().endsWith(".crc")
				&& this.pattern.test(file.getName());
	}

	/** Submit tasks to the parsing executor and wait for all of them to finish. */
	private void submitAndWaitForParsingCompletion(String pathName, Collection<Runnable> tasks) {
		// Results are taken in completion order, so the first task to fail is seen as soon as it
		// finishes, whatever its submission order.
		final ExecutorCompletionService<Void> executor =
				new ExecutorCompletionService<>(this.executorService);
		final List<Future<Void>> futures = new ArrayList<>();
		for (Runnable runnable : tasks) {
			futures.add(executor.submit(runnable, null));
		}

		try {
			// One take per submitted task; with no tasks this returns at once.
			for (int i = 0; i < tasks.size(); i++) {
				executor.take().get();
			}
		} catch (ExecutionException e) {
			cancelFutures(futures);
			throw new IInternalSource.SourceLoadingException(pathName, e.getCause());
		} catch (InterruptedException e) {
			// Restores the interrupt flag before cancelling and rethrowing, so the caller can
			// still see the interruption.
			Thread.currentThread().interrupt();
			cancelFutures(futures);
			throw new IInternalSource.SourceLoadingException(pathName, e);
		}
	}

	private void cancelFutures(Collection<Future<Void>> futures) {
		for (final Future<Void> future : futures) {
			future.cancel(true);
		}
	}

	/**
	 * For each store, every field index of its mapping is written into that store's block at slot
	 * recordIdx. mappingProviders[i] must match blocks.get(i).
	 */
	private void writeRecordToBlocks(
			List<ITransactionRecordBlock> blocks,
			IParquetRecord pivotRecord,
			int recordIdx,
			IParquetMappingProvider[] mappingProviders) {
		for (int i = 0; i < blocks.size(); i++) {
			final int numberOfFields = mappingProviders[i].getNumberOfFields();
			for (int recordFieldIndex = 0; recordFieldIndex < numberOfFields; recordFieldIndex++) {
				ITransactionRecordBlock block = blocks.get(i);
				final IParquetMappingProvider mappingProvider = mappingProviders[i];
				writeRecord(pivotRecord, block, recordIdx, mappingProvider, recordFieldIndex);
			}
		}
	}

	private IParquetReader<IParquetRecord> createParquetReader(
			InputFile file,
			ParquetConfiguration configuration,
			IParquetConverterFactory... parquetConverterFactories)
			throws IOException, ParquetReadingException {
		// The read support builds record converters from the same factories used to write blocks,
		// so the record's columns line up with the mapping field indices.
		final ReadSupport<IParquetRecord> readSupport = new PivotReadSupport(parquetConverterFactories);
		try {
			// An IOException passes through unchanged; any other failure is wrapped so that
			// callers catching ParquetReadingException handle it the same way.
			return this.readerFactory.create(file, readSupport, configuration);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new ParquetReadingException(e);
		}
	}

	/**
	 * Creates a {@link IParquetConverterFactory} for the given {@link IStoreToParquetMapping} and
	 * {@link IParquetFieldParsers}.
	 *
	 * @param datastore The datastore in which to get the store to create a factory.
	 * @param parsers Parsers to be used in the factory to be created.
	 * @param mapping Mapping to be used in the factory to be created.
	 * @return a {@link IParquetConverterFactory} for the given {@link IStoreToParquetMapping} and
	 *     {@link IParquetFieldParsers}.
	 */
	private ParquetConverterFactory createParquetConverterFactory(
			final IDatastore datastore, IParquetFieldParsers parsers, IStoreToParquetMapping mapping) {
		// The datastore cast assumes the internal interface, as the constructor does.
		return new ParquetConverterFactory((IInternalDatastore) datastore, parsers, mapping);
	}

	/**
	 * Write a parquet record to the provided block.
	 *
	 * @param parquetRecord parquet record to parse.
	 * @param writer writer to inject the parsed record into.
	 * @param recordIdx index of the record.
	 * @param mappingProvider an {@link IParquetMappingProvider}.
	 * @param recordFieldIndex index of the field of the record.
	 * @see #createFactories(IParquetFieldParsers, IStoreToParquetMapping, IStoreToParquetMapping...)
	 */
	private void writeRecord(
			IParquetRecord parquetRecord,
			ITableWithDefaultValueWriter writer,
			int recordIdx,
			IParquetMappingProvider mappingProvider,
			int recordFieldIndex) {
		// A field with no converter gets the store's default value for that field.
		final IParquetRecordToObject converter = mappingProvider.getColumnCalculator(recordFieldIndex);
		if (converter != null) {
			final int type = mappingProvider.getDatastoreFieldType(recordFieldIndex);
			final int contentType = Types.getContentType(type);
			final IRecordReader defaultValues = mappingProvider.getDefaultValuesRecord();
			// Nullable and array fields go through the boxed getValue path, whatever their content
			// type.
			if (Types.isNullable(type)) {
				final Object value =
						converter.getValue(parquetRecord, defaultValues.read(recordFieldIndex));
				writer.write(recordIdx, recordFieldIndex, value);
			} else if (Types.isArray(type)) {
				final Object value =
						converter.getValue(parquetRecord, defaultValues.read(recordFieldIndex));
				writer.write(recordIdx, recordFieldIndex, value);
			} else {
				// Content type codes of the primitive and string field types
				switch (contentType) {
					case Types.CONTENT_BOOLEAN:
						final boolean boolValue =
								converter.getBooleanValue(
										parquetRecord, defaultValues.readBoolean(recordFieldIndex));
						writer.writeBoolean(recordIdx, recordFieldIndex, boolValue);
						break;
					// An empty string is written only if the field type allows empty strings;
					// otherwise the field default is written in its place.
					case Types.CONTENT_STRING:
						final String stringUtf8Value =
								converter.getStringValue(parquetRecord, defaultValues.read(recordFieldIndex));
						boolean canWriteString =
								Types.supportEmptyString(type) || !stringUtf8Value.isEmpty();
						if (canWriteString) {
							writer.write(recordIdx, recordFieldIndex, stringUtf8Value);
						} else {
							writer.writeDefault(recordIdx, recordFieldIndex);
						}
						break;
					case Types.CONTENT_FLOAT:
						final float floatValue =
								converter.getFloatValue(parquetRecord, defaultValues.readFloat(recordFieldIndex));
						writer.writeFloat(recordIdx, recordFieldIndex, floatValue);
						break;
					case Types.CONTENT_DOUBLE:
						final double doubleValue =
								converter.getDoubleValue(
										parquetRecord, defaultValues.readDouble(recordFieldIndex));
						writer.writeDouble(recordIdx, recordFieldIndex, doubleValue);
						break;
					case Types.CONTENT_INT:
						final int intValue =
								converter.getIntValue(parquetRecord, defaultValues.readInt(recordFieldIndex));
						writer.writeInt(recordIdx, recordFieldIndex, intValue);
						break;
					case Types.CONTENT_LONG:
						final long longValue =
								converter.getLongValue(parquetRecord, defaultValues.readLong(recordFieldIndex));
						writer.writeLong(recordIdx, recordFieldIndex, longValue);
						break;
					// Other content types use the boxed path, with the default read as an object.
					default:
						final Object value =
								converter.getValue(parquetRecord, defaultValues.read(recordFieldIndex));
						writer.write(recordIdx, recordFieldIndex, value);
						break;
				}
			}
		} else {
			writer.writeDefault(recordIdx, recordFieldIndex);
		}
	}

	/** Exception thrown when an error occurring in the parquet reading. */
	private static class ParquetReadingException extends IxdaRoRuntimeException {

		/**
		 * Constructor.
		 *
		 * @param cause The cause to be forwarded to the {@link IxdaRoRuntimeException}.
		 */
		public ParquetReadingException(Exception cause) {
			super(cause);
		}
	}

	/**
	 * LocalInputFile whose toString shows the path, so errors and events name the file being
	 * parsed.
	 */
	private static class NamedLocalInputFile extends LocalInputFile {

		private final String name;

		public NamedLocalInputFile(Path path) {
			super(path);

			this.name = "LocalInputFile(" + path.toString() + ")";
		}

		@Override
		public String toString() {
			return name;
		}
	}
}
