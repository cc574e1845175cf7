/*
 * Exercises ParquetParser end to end: Avro records written by ParquetTestFiles into local files or
 * into a local S3 bucket are parsed into a Datastore with two stores, and the tests check the
 * loaded rows, the message-handler calls and the health events. All tests share the instance's
 * datastore, pool and calls list. The parse helper wraps each parse in a transaction that is
 * committed even when parsing throws. Both error modes are covered: FAIL_FAST makes parse throw a
 * SourceLoadingException, while CONTINUE keeps loading the other files and reports the bad one to
 * the handler.
 */
package com.ixdaro.source.parquet.internal.impl;

import static com.ixdaro.source.parquet.ParquetTestFiles.record;
import static com.ixdaro.source.parquet.ParquetTestFiles.schema;
import static com.ixdaro.source.parquet.ParquetTestFiles.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaro.cloud.aws.LocalS3;
import com.ixdaro.cloud.aws.api.s3.entity.S3Entity;
import com.ixdaro.cloud.aws.api.s3.entity.impl.S3CloudDirectory;
import com.ixdaro.cloud.aws.internal.S3ObjectChannel;
import com.ixdaro.cloud.common.api.CloudFetchingConfig;
import com.ixdaro.cloud.common.api.entity.ICloudEntityChannelFactory;
import com.ixdaro.database.datastore.internal.impl.Datastore;
import com.ixdaro.database.datastore.internal.impl.FieldDescription;
import com.ixdaro.database.datastore.internal.impl.StoreDescription;
import com.ixdaro.source.common.LogCapture;
import com.ixdaro.source.common.api.report.IMessageHandler;
import com.ixdaro.source.common.api.report.IPublicationInfo;
import com.ixdaro.source.common.internal.IInternalSource.ErrorHandling;
import com.ixdaro.source.common.internal.IInternalSource.SourceLoadingException;
import com.ixdaro.source.parquet.api.IParquetParser;
import com.ixdaro.source.parquet.api.IParquetReaderFactory;
import com.ixdaro.source.parquet.api.IStoreToParquetMapping;
import com.ixdaro.source.parquet.api.impl.RegularParquetReaderFactory;
import com.ixdaro.source.parquet.api.observability.IParquetParsingInfo;
import com.ixdaro.source.parquet.api.observability.IParquetSourceHealthEventHandler;
import com.ixdaro.source.parquet.api.observability.ParquetParsingDoneEvent;
import com.ixdaro.source.parquet.api.observability.ParquetParsingFailureEvent;
import com.ixdaro.source.parquet.api.observability.impl.LoggingParquetHealthHandler;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.core.api.exceptions.ConfigurationException;
import com.ixdaro.tech.observability.api.health.IHealthEvent;
import com.ixdaro.tech.observability.api.health.IHealthEventDispatcher;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericRecord;
import org.apache.parquet.conf.PlainParquetConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ParquetParserTest {

	/**
	 * Schema of the trade files; its six fields match the first six fields of TRADES by name, and
	 * each null union goes to a nullable store type.
	 */
	static final Schema SCHEMA = schema(
			"{\"name\": \"id\", \"type\": \"int\"}",
			"{\"name\": \"name\", \"type\": [\"null\", \"string\"]}",
			"{\"name\": \"price\", \"type\": \"double\"}",
			"{\"name\": \"qty\", \"type\": [\"null\", \"long\"]}",
			"{\"name\": \"ratio\", \"type\": \"float\"}",
			"{\"name\": \"flag\", \"type\": \"boolean\"}");

	/**
	 * Field type of the given content with every createType flag off; TRADES uses it for the
	 * non-null Avro fields and the *_NULLABLE constants for the unions.
	 */
	static int type(final int content) {
		return Types.createType(content, false, false, false, false, false);
	}

	/**
	 * Store keyed on id, so rows with the same id collapse into one. No Parquet column is named
	 * extra, so the automatic mapping never feeds it, and every loaded row ends with its third
	 * argument, 7.
	 */
	static final StoreDescription TRADES = new StoreDescription("trades", List.of("id"),
			new FieldDescription("id", type(Types.CONTENT_INT)),
			new FieldDescription("name", Types.TYPE_STRING_NULLABLE),
			new FieldDescription("price", type(Types.CONTENT_DOUBLE)),
			new FieldDescription("qty", Types.TYPE_LONG_NULLABLE),
			new FieldDescription("ratio", type(Types.CONTENT_FLOAT)),
			new FieldDescription("flag", type(Types.CONTENT_BOOLEAN)),
			new FieldDescription("extra", type(Types.CONTENT_INT), 7));

	@TempDir
	Path dir;

	/**
	 * The second store, names, takes only id and name and is fed from the same trade files.
	 */
	final Datastore datastore = new Datastore(TRADES,
			new StoreDescription("names", List.of("id"),
					new FieldDescription("id", type(Types.CONTENT_INT)), new FieldDescription("name", Types.TYPE_STRING_NULLABLE)));

	/**
	 * Two threads, handed to each parser built by parser(...) and to the S3 channels; shutdown
	 * stops them after each test.
	 */
	final ExecutorService pool = Executors.newFixedThreadPool(2);

	/**
	 * Log of message-handler calls as plain strings, kept in a concurrent list because parsing
	 * runs on pool threads.
	 */
	final List<String> calls = new CopyOnWriteArrayList<>();

	final IMessageHandler<String> messageHandler = new IMessageHandler<>() {
		@Override
		public void onMessageStarted(final String name) {}

		@Override
		public void onMessagePublished(final String name, final IPublicationInfo info) {
			// Records one line per published file, e.g. "published LocalInputFile(<path>) 3" for
			// three records.
			calls.add("published " + name + " " + ((IParquetParsingInfo) info).getRecordCount());
		}

		@Override
		public void onError(final String name, final Throwable error) {
			calls.add("error " + name);
		}
	};

	@AfterEach
	void shutdown() {
		pool.shutdownNow();
	}

	/**
	 * Row i has name null for even i, price i * 1.5, qty null when i is a multiple of 3, ratio i /
	 * 2 and flag true for even i; for i = 1 this gives (1, "n1", 1.5, 1L, 0.5f, false).
	 */
	static List<GenericRecord> trades(final int from, final int to) {
		return IntStream.range(from, to).mapToObj(i -> record(SCHEMA, i, i % 2 == 0 ? null : "n" + i, i * 1.5, i % 3 == 0 ? null : (long) i, i / 2f, i % 2 == 0))
				.toList();
	}

	/**
	 * Rows of a store as lists sorted by their first value, the id, so tests can index them by id
	 * whatever order the pool loaded them in.
	 */
	List<List<Object>> rows(final String store) {
		return datastore.getRows(store).stream().map(Arrays::asList).sorted(Comparator.comparing(row -> (Integer) row.get(0))).toList();
	}

	/**
	 * Parser over the shared datastore, pool and handler with the regular reader factory; a null
	 * pattern is passed through as is.
	 */
	ParquetParser parser(final ErrorHandling errorHandling, final Pattern pattern) {
		return new ParquetParser(datastore, new RegularParquetReaderFactory(), pool, messageHandler, false, pattern, errorHandling);
	}

	/**
	 * The first mapping is required and the others go as varargs. A null is passed where
	 * FieldParsersTest passes its extra field parsers. The commit in finally also runs after a
	 * failed parse, so the next test step can open a new transaction.
	 */
	void parse(final ParquetParser parser, final Path path, final IStoreToParquetMapping... mappings) throws Exception {
		datastore.startTransactionFromBranch(null, null);
		try {
			parser.parse(path, new PlainParquetConfiguration(), null, mappings[0], Arrays.copyOfRange(mappings, 1, mappings.length));
		} finally {
			datastore.commitTransaction();
		}
	}

	/**
	 * Follows getCause until it reaches a ConfigurationException, so the chain of e must hold one.
	 */
	static Throwable configurationError(final Throwable e) {
		Throwable cause = e;
		while (!(cause instanceof ConfigurationException)) {
			cause = cause.getCause();
		}
		return cause;
	}

	@Test
	void parsesAFileIntoAStoreWithDefaultsAndEvents() throws Exception {
		final List<IHealthEvent> events = new CopyOnWriteArrayList<>();
		// Keeps only the done events; other events go to onUnknownEvent and are dropped.
		final IParquetSourceHealthEventHandler handler = new IParquetSourceHealthEventHandler() {
			@Override
			public void onParquetFileParsingDone(final ParquetParsingDoneEvent event) {
				events.add(event);
			}

			@Override
			public void onUnknownEvent(final IHealthEvent event) {}
		};
		final LoggingParquetHealthHandler logging = new LoggingParquetHealthHandler();
		// The test reads its first line once it is closed, to check what the logging handler
		// wrote.
		final LogCapture logs = new LogCapture("com.ixdaro.health");
		// Both handlers are added to the global dispatcher and removed in finally, so events from
		// later tests do not reach them.
		IHealthEventDispatcher.INSTANCE.addEventHandler(handler);
		IHealthEventDispatcher.INSTANCE.addEventHandler(logging);
		try {
			final Path file = write(dir.resolve("trades.parquet"), true, trades(0, 3));
			// The mapping names only the store, so store fields are fed from Parquet columns of
			// the same names.
			parse(parser(ErrorHandling.FAIL_FAST, null), file, IStoreToParquetMapping.builder().onStore("trades").build());
		} finally {
			IHealthEventDispatcher.INSTANCE.removeEventHandler(handler);
			IHealthEventDispatcher.INSTANCE.removeEventHandler(logging);
			logs.close();
		}
		// Traced from trades(0, 3) with extra at its default 7; for i = 2, name is null since 2 is
		// even, price 3.0, qty 2L since 2 is not a multiple of 3, and ratio 1f.
		assertEquals(List.of(
				Arrays.asList(0, null, 0.0, null, 0f, true, 7),
				Arrays.asList(1, "n1", 1.5, 1L, 0.5f, false, 7),
				Arrays.asList(2, null, 3.0, 2L, 1f, true, 7)), rows("trades"));
		// Exactly one published call, carrying the count of 3 records.
		assertEquals(List.of("published LocalInputFile(" + dir.resolve("trades.parquet") + ") 3"), calls);
		assertEquals(3, ((ParquetParsingDoneEvent) events.get(0)).getParsingInfo().getRecordCount());
		// Note the two spaces after the colon in the expected text.
		assertTrue(logs.lines.get(0).contains("Parquet file parsing done:  file=LocalInputFile(" + dir.resolve("trades.parquet") + ") nbr_record_parsed=3"), logs.lines.get(0));
	}

	/**
	 * Loads a directory tree through a file pattern into both stores at once, mixing the two list
	 * layouts.
	 */
	@Test
	void parsesTheMatchingFilesOfADirectoryIntoTwoStores() throws Exception {
		// 1500 records with the 1024-byte row groups of write, so a file with more than one row
		// group in the older two-level layout.
		write(dir.resolve("a.parquet"), false, trades(0, 1500));
		Files.createDirectory(dir.resolve("sub"));
		// A file in a subdirectory, which the count below shows is read as well.
		write(dir.resolve("sub/b.parquet"), true, trades(1500, 1510));
		// The copy holds the same ids 0 to 1499 as a.parquet, so it adds no new keys whether or
		// not it is parsed.
		Files.copy(dir.resolve("a.parquet"), dir.resolve("a.parquet.crc"));
		// Its name does not match the pattern; had its row 2000 been loaded, trades would hold
		// 1511 rows.
		write(dir.resolve("ignored.data"), true, trades(2000, 2001));
		// A zero-byte file whose name matches; the FAIL_FAST parse is expected not to fail on it.
		Files.createFile(dir.resolve("empty.parquet"));

		parse(parser(ErrorHandling.FAIL_FAST, Pattern.compile(".*parquet.*")), dir,
				IStoreToParquetMapping.builder().onStore("trades").build(),
				IStoreToParquetMapping.builder().onStore("names").build());
		// Ids 0 to 1509 from a.parquet and sub/b.parquet.
		assertEquals(1510, rows("trades").size());
		// Id 1508: even, so name null and flag true; price 1508 * 1.5 = 2262.0; 1508 mod 3 = 2, so
		// qty 1508L; ratio 754f.
		assertEquals(Arrays.asList(1508, null, 2262.0, 1508L, 754f, true, 7), rows("trades").get(1508));
		// names got the same records, keeping only id and name; 1509 is odd, so "n1509".
		assertEquals(List.of(1509, "n1509"), rows("names").get(1509));
	}

	@Test
	void configurationErrorsAreReported() throws Exception {
		final Path file = write(dir.resolve("trades.parquet"), true, trades(0, 2));
		// Keys are message fragments and values are mappings: unknown store, unknown store field,
		// misspelled Parquet field, unfed key field after autocompletion is disabled, and an int
		// field fed from a string column.
		final Map<String, IStoreToParquetMapping> wrongMappings = Map.of(
				"non-existing store named 'nope'", IStoreToParquetMapping.builder().onStore("nope").build(),
				"non-existing field(s) [nope] in store trades",
				IStoreToParquetMapping.builder().onStore("trades").feedStoreField("nope").withParquetField("id").build(),
				"'name' -> 'nmae' (existing fields are [name, ",
				IStoreToParquetMapping.builder().onStore("trades").feedStoreField("name").withParquetField("nmae").build(),
				"The key field 'id' of store trades is not fed",
				IStoreToParquetMapping.builder().onStore("trades").disableAutoComplete().build(),
				"datastore type 'int' doesn't match parquet type 'string' for the store field 'extra'",
				IStoreToParquetMapping.builder().onStore("trades").feedStoreField("extra").withParquetField("name").build());
		for (final Map.Entry<String, IStoreToParquetMapping> wrong : wrongMappings.entrySet()) {
			final Exception e = assertThrows(SourceLoadingException.class,
					() -> parse(parser(ErrorHandling.FAIL_FAST, null), file, wrong.getValue()));
			// The fragment lives in the ConfigurationException deep in the cause chain, not in the
			// SourceLoadingException itself.
			final String message = configurationError(e).getMessage();
			assertTrue(message.contains(wrong.getKey()), message);
		}

		// A map column, fed to the string field name of names, must be refused as a type mismatch.
		final Schema withMap = schema("{\"name\": \"id\", \"type\": \"int\"}", "{\"name\": \"tags\", \"type\": {\"type\": \"map\", \"values\": \"int\"}}");
		final Path mapFile = write(dir.resolve("map.parquet"), true, List.of(record(withMap, 1, Map.of("a", 1))));
		final Exception e = assertThrows(SourceLoadingException.class, () -> parse(parser(ErrorHandling.FAIL_FAST, null), mapFile,
				IStoreToParquetMapping.builder().onStore("names").feedStoreField("name").withParquetField("tags").build()));
		assertTrue(configurationError(e).getMessage().contains("doesn't match parquet type 'map'"), e.toString());
	}

	@Test
	void corruptFilesFailFastOrAreSkipped() throws Exception {
		write(dir.resolve("a.parquet"), true, trades(0, 2));
		Files.write(dir.resolve("corrupt.parquet"), "not a parquet file".getBytes());
		final IStoreToParquetMapping mapping = IStoreToParquetMapping.builder().onStore("trades").build();
		final List<IHealthEvent> failures = new CopyOnWriteArrayList<>();
		// Keeps only the failure events.
		final IParquetSourceHealthEventHandler handler = new IParquetSourceHealthEventHandler() {
			@Override
			public void onParquetFileParsingFailed(final ParquetParsingFailureEvent event) {
				failures.add(event);
			}

			@Override
			public void onUnknownEvent(final IHealthEvent event) {}
		};
		IHealthEventDispatcher.INSTANCE.addEventHandler(handler);
		try {
			// FAIL_FAST throws on the text file; parse still commits whatever was loaded before.
			assertThrows(SourceLoadingException.class, () -> parse(parser(ErrorHandling.FAIL_FAST, null), dir, mapping));
			// CONTINUE does not throw and loads a.parquet.
			parse(parser(ErrorHandling.CONTINUE, null), dir, mapping);
		} finally {
			IHealthEventDispatcher.INSTANCE.removeEventHandler(handler);
		}
		// Keyed on id, so ids 0 and 1 give two rows even if both runs loaded them.
		assertEquals(2, rows("trades").size());
		// One failure event per run for the text file.
		assertEquals(2, failures.size());
		assertTrue(calls.contains("error LocalInputFile(" + dir.resolve("corrupt.parquet") + ")"), calls.toString());
	}

	@Test
	void parsesCloudObjectsThroughAChannelFactory() throws Exception {
		final S3CloudDirectory bucket = new S3CloudDirectory(LocalS3.client(), "parquet-parser", "");
		bucket.createIfNotExist();
		// Objects under dir/ mirror the local directory test: both list layouts, a .crc copy, an
		// empty object and an object not matching the pattern.
		bucket.getEntity("dir/a.parquet").upload(Files.readAllBytes(write(dir.resolve("a.parquet"), true, trades(0, 5))));
		bucket.getEntity("dir/sub/b.parquet").upload(Files.readAllBytes(write(dir.resolve("b.parquet"), false, trades(5, 7))));
		bucket.getEntity("dir/b.parquet.crc").upload(Files.readAllBytes(dir.resolve("b.parquet")));
		bucket.getEntity("dir/empty.parquet").upload(new byte[0]);
		bucket.getEntity("dir/ignored.data").upload(Files.readAllBytes(dir.resolve("b.parquet")));
		// Parts of only 256 bytes, so each object is fetched in several parts by the two download
		// threads.
		final CloudFetchingConfig config = CloudFetchingConfig.builder().downloadThreadCount(2).prefetchedPartsLimit(4).partLength(256).build();
		// One S3 channel per object, all on the test pool.
		final ICloudEntityChannelFactory<S3Entity> channels = path -> new S3ObjectChannel(path, config, pool);
		final IStoreToParquetMapping mapping = IStoreToParquetMapping.builder().onStore("trades").build();
		// The parser gets its own two-thread executor, apart from the pool used by the channels,
		// and is closed at the end of the test.
		final ParquetParser parser = new ParquetParser(datastore, new RegularParquetReaderFactory(), Executors.newFixedThreadPool(2),
				messageHandler, true, Pattern.compile(".*parquet.*"), ErrorHandling.FAIL_FAST);

		datastore.startTransactionFromBranch(null, null);
		// A cloud directory is parsed recursively, like a local one.
		parser.parse(bucket.getSubDirectory("dir"), channels, null, mapping);
		datastore.commitTransaction();
		// Only ids 0 to 6 come out: a.parquet gives 0 to 4 and sub/b.parquet 5 and 6; the copies
		// of b hold only those same keys.
		assertEquals(IntStream.range(0, 7).boxed().toList(), rows("trades").stream().map(row -> row.get(0)).toList());

		datastore.startTransactionFromBranch(null, null);
		// A single empty object is expected to load nothing without failing.
		parser.parse(bucket.getEntity("dir/empty.parquet"), channels, null, mapping);
		parser.parse(bucket.getEntity("dir/sub/b.parquet"), channels, null, IStoreToParquetMapping.builder().onStore("names").build());
		datastore.commitTransaction();
		// 5 is odd, so its name is "n5"; 6 is even, so null.
		assertEquals(List.of(List.of(5, "n5"), Arrays.asList(6, null)), rows("names"));
		parser.close();
	}

	@Test
	void builderOptionsChooseFilesHandlerExecutorAndReaders() throws Exception {
		write(dir.resolve("a.parquet"), true, trades(0, 3));
		write(dir.resolve("b.parquet"), true, trades(3, 5));
		write(dir.resolve("c.data"), true, trades(5, 6));
		final List<String> readFiles = new CopyOnWriteArrayList<>();
		// Wraps the regular factory and records each file it opens.
		final IParquetReaderFactory readers = (file, readSupport, conf) -> {
			readFiles.add(file.toString());
			return new RegularParquetReaderFactory().create(file, readSupport, conf);
		};
		final IStoreToParquetMapping mapping = IStoreToParquetMapping.builder().onStore("trades").build();
		// The pattern skips c.data, and try-with-resources closes the parser.
		try (IParquetParser parser = new ParquetParserBuilder(datastore).withPattern(Pattern.compile(".*\\.parquet"))
				.withMessageHandler(messageHandler).withExecutorService(pool).withReaderFactory(readers).build()) {
			datastore.startTransactionFromBranch(null, null);
			parser.parse(dir, new PlainParquetConfiguration(), null, mapping);
			datastore.commitTransaction();
		}
		assertEquals(5, rows("trades").size());
		// Only a and b are opened; sorted since the pool reads them in no fixed order.
		assertEquals(List.of("LocalInputFile(" + dir.resolve("a.parquet") + ")", "LocalInputFile(" + dir.resolve("b.parquet") + ")"),
				readFiles.stream().sorted().toList());
		// One published call per file.
		assertEquals(2, calls.size());
		// Closing the parser leaves an executor the caller supplied running.
		assertTrue(!pool.isShutdown(), "the supplied executor is not shut down");

		// No pattern this time, so c.data is also parsed, with its own two threads.
		final IParquetParser defaults = new ParquetParserBuilder(datastore).withErrorHandling(ErrorHandling.CONTINUE).withNumberOfThreads(2).build();
		datastore.startTransactionFromBranch(null, null);
		defaults.parse(dir, new PlainParquetConfiguration(), null, mapping);
		datastore.commitTransaction();
		defaults.close();
		// 5 rows from before plus id 5 from c.data.
		assertEquals(6, rows("trades").size());
	}

	@Test
	void channelInputStreamReadsAgainAfterTheEnd() throws Exception {
		try (ChannelInputStream stream = new ChannelInputStream(Files.newByteChannel(Files.write(dir.resolve("bytes"), new byte[] {1, 2})))) {
			stream.seek(2);
			assertEquals(-1, stream.read());
			stream.seek(1);
			assertEquals(2, stream.read());
		}
	}
}
