/*
 * Loads Parquet files into datastore stores through the PARQUET data table factory and checks the
 * inferred schema, the loaded rows and the loading reports. The plugin is installed once for the
 * class and uninstalled after it. Each test gets its own datastore and DataManager, since JUnit
 * creates a new instance per test method. The cases cover globs across subdirectories, logical
 * date and timestamp types, fixed-size binaries, renaming columns into an existing store with
 * wider types, and failing or continuing on a corrupt file.
 */
package com.ixdaro.vallarel.loading.parquet.internal.impl;

import static com.ixdaro.source.parquet.ParquetTestFiles.record;
import static com.ixdaro.source.parquet.ParquetTestFiles.schema;
import static com.ixdaro.source.parquet.ParquetTestFiles.write;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ixdaro.database.datastore.internal.impl.Datastore;
import com.ixdaro.database.datastore.internal.impl.FieldDescription;
import com.ixdaro.database.datastore.internal.impl.StoreDescription;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.vallarel.application.internal.DataManager;
import com.ixdaro.vallarel.application.internal.loading.Type;
import com.ixdaro.vallarel.application.internal.loading.impl.DataLoadErrorHandling;
import com.ixdaro.vallarel.application.internal.loading.impl.LoadingParams;
import com.ixdaro.vallarel.application.private_.loading.DataTablesRegistry;
import com.ixdaro.vallarel.application.private_.loading.report.LoadingReports;
import com.ixdaro.vallarel.loading.parquet.internal.ParquetSourcePlugin;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ParquetDataTableTest {

	static final Schema SCHEMA = schema(
			"{\"name\": \"id\", \"type\": \"int\"}",
			"{\"name\": \"name\", \"type\": \"string\"}",
			"{\"name\": \"day\", \"type\": {\"type\": \"int\", \"logicalType\": \"date\"}}",
			"{\"name\": \"ts\", \"type\": {\"type\": \"long\", \"logicalType\": \"timestamp-millis\"}}",
			"{\"name\": \"tsMicros\", \"type\": {\"type\": \"long\", \"logicalType\": \"timestamp-micros\"}}",
			"{\"name\": \"amount\", \"type\": \"int\"}");

	@TempDir
	Path dir;

	final Datastore datastore = new Datastore();

	final DataManager manager = new DataManager(datastore);

	@BeforeAll
	static void install() {
		ParquetSourcePlugin.init();
	}

	@AfterAll
	static void uninstall() {
		ParquetSourcePlugin.getInstance().uninstall();
	}

	/**
	 * Writes one record to a.parquet and one to sub/b.parquet, the second with the helper's
	 * boolean flag set to false. It also writes a one-byte .a.parquet.crc file next to them, yet
	 * the glob test still expects only two rows and two reports.
	 */
	void writeFiles() throws Exception {
		// 86_400_000 ms and 86_400_000_000 µs are each one day, so ts and tsMicros both load as
		// 1970-01-02T00:00.
		write(dir.resolve("a.parquet"), true, List.of(record(SCHEMA, 1, "a", 19_000, 86_400_000L, 86_400_000_000L, 10)));
		Files.createDirectory(dir.resolve("sub"));
		// 1_000 µs is 1 ms, which loads as 1_000_000 ns past the epoch.
		write(dir.resolve("sub/b.parquet"), false, List.of(record(SCHEMA, 2, "b", 0, 0L, 1_000L, 20)));
		Files.write(dir.resolve(".a.parquet.crc"), new byte[] {1});
	}

	/**
	 * Goes through the registered factory, so the plugin must be installed, and the cast requires
	 * the factory to return a ParquetDataTable.
	 */
	ParquetDataTable table(final String store, final ParquetLoaderParams params) {
		return (ParquetDataTable) DataTablesRegistry.get("PARQUET").createTable(manager, store, new LoadingParams(), params.toMap());
	}

	/**
	 * Rows are compared as lists sorted by the text of the first column, so the order in which the
	 * files load does not matter.
	 */
	List<List<Object>> rows(final String store) {
		return datastore.getRows(store).stream().map(Arrays::asList).sorted(Comparator.comparing(row -> row.get(0).toString())).toList();
	}

	@Test
	void loadsTheFilesOfAGlobIntoANewStore() throws Exception {
		writeFiles();
		// The ** glob also reaches sub/b.parquet in the subdirectory.
		final ParquetDataTable table = table("trades", new ParquetLoaderParams(dir + "/**"));
		final Map<String, Type> expectedTypes = new LinkedHashMap<>();
		// The non-null Avro int columns are still expected as nullable integers, while the string
		// column is not nullable.
		expectedTypes.put("id", Type.NULLABLE_INTEGER);
		expectedTypes.put("name", Type.STRING);
		expectedTypes.put("day", Type.LOCAL_DATE);
		expectedTypes.put("ts", Type.LOCAL_DATE_TIME);
		expectedTypes.put("tsMicros", Type.LOCAL_DATE_TIME);
		expectedTypes.put("amount", Type.NULLABLE_INTEGER);
		assertEquals(expectedTypes, table.getSchema().fields());

		table.load("master");
		assertEquals(List.of(
				List.of(1, "a", LocalDate.ofEpochDay(19_000), LocalDateTime.of(1970, 1, 2, 0, 0), LocalDateTime.of(1970, 1, 2, 0, 0), 10),
				List.of(2, "b", LocalDate.ofEpochDay(0), LocalDateTime.of(1970, 1, 1, 0, 0), LocalDateTime.of(1970, 1, 1, 0, 0, 0, 1_000_000), 20)),
				rows("trades"));
		final List<LoadingReports.Report> reports = manager.getDatabaseSchemaManager().getLoadingReports().getReports();
		// One report per loaded file.
		assertEquals(2, reports.size());
		assertEquals(List.of("PARQUET", "trades", 1L), List.of(reports.get(0).source(), reports.get(0).store(), reports.get(0).lineCount()));
	}

	@Test
	void loadsFixedSizeBinariesAsPackedDoublesOrAsBytes() throws Exception {
		final Schema fixed = schema("{\"name\": \"id\", \"type\": \"int\"}",
				"{\"name\": \"doubles\", \"type\": {\"type\": \"fixed\", \"name\": \"f16\", \"size\": 16}}",
				"{\"name\": \"raw\", \"type\": {\"type\": \"fixed\", \"name\": \"f4\", \"size\": 4}}");
		write(dir.resolve("fixed.parquet"), true, List.of(record(fixed, 1,
				new GenericData.Fixed(fixed.getField("doubles").schema(), ByteBuffer.allocate(16).putDouble(1.5).putDouble(2.5).array()),
				new GenericData.Fixed(fixed.getField("raw").schema(), new byte[] {1, 2, 3, 4}))));
		final ParquetDataTable table = table("fixed", new ParquetLoaderParams(dir.resolve("fixed.parquet").toString()));
		// Skipping id, the 16-byte fixed column is typed as a double array and the 4-byte one as a
		// plain object.
		assertEquals(List.of(Type.DOUBLE_ARRAY, Type.OBJECT), List.copyOf(table.getSchema().fields().values()).subList(1, 3));
		table.load("master");
		final Object[] row = datastore.getRows("fixed").get(0);
		// The 16 bytes hold two big-endian doubles, 16 / 8 = 2 values, which read back as 1.5 and
		// 2.5.
		assertArrayEquals(new double[] {1.5, 2.5}, (double[]) row[1]);
		// The 4-byte column keeps its raw bytes.
		assertArrayEquals(new byte[] {1, 2, 3, 4}, (byte[]) row[2]);
	}

	@Test
	void renamesAndWidensColumnsIntoAnExistingStore() throws Exception {
		writeFiles();
		datastore.addStore(new StoreDescription("wide", List.of(),
				new FieldDescription("ID", Types.TYPE_INT_NULLABLE), new FieldDescription("AMOUNT", Types.TYPE_LONG_NULLABLE)));
		// Maps Parquet column names to the store's upper-case field names.
		final LinkedHashMap<String, String> columns = new LinkedHashMap<>(Map.of("id", "ID", "amount", "AMOUNT"));
		table("wide", new ParquetLoaderParams(dir.resolve("a.parquet").toString()).setColumns(columns)).load("master");
		// Only a.parquet is loaded, and its int amount 10 is widened to the long field as 10L.
		assertEquals(List.of(List.of(1, 10L)), rows("wide"));
	}

	@Test
	void failsOrContinuesOnACorruptFile() throws Exception {
		writeFiles();
		Files.write(dir.resolve("corrupt.parquet"), new byte[] {1, 2, 3});
		Files.write(dir.resolve("notes.txt"), new byte[] {1});
		// A single * stays in the top directory, so sub/b.parquet and notes.txt are left out and
		// the glob picks a.parquet and the three-byte corrupt.parquet.
		final ParquetLoaderParams params = new ParquetLoaderParams(dir + "/*.parquet");
		// With the default handling, the corrupt file makes load throw and no rows remain in the
		// store, not even the row from a.parquet.
		assertThrows(RuntimeException.class, () -> table("fail", params).load("master"));
		assertEquals(List.of(), rows("fail"));

		// With CONTINUE, the corrupt file is skipped, the single row from a.parquet is loaded and
		// the failure is kept as one report with an error.
		table("continue", params.setErrorHandling(DataLoadErrorHandling.CONTINUE)).load("master");
		assertEquals(1, rows("continue").size());
		assertEquals(1, manager.getDatabaseSchemaManager().getLoadingReports().getReports().stream()
				.filter(report -> report.store().equals("continue") && report.error() != null).count());
	}
}
