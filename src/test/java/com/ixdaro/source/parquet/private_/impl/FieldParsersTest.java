/*
 * Loads one Parquet record of lists, raw bytes, a fixed value, a string and an enum into a store
 * of array and string fields, once for each list layout, and checks each loaded value. The test
 * writes the file, builds a store with no key fields whose field order matches the schema, adds a
 * custom converter for one column through AdditionalParquetFieldParsers, and parses in one
 * transaction. The row is then read back by position, so store field order and array index must
 * stay aligned.
 */
package com.ixdaro.source.parquet.private_.impl;

import static com.ixdaro.source.parquet.ParquetTestFiles.record;
import static com.ixdaro.source.parquet.ParquetTestFiles.schema;
import static com.ixdaro.source.parquet.ParquetTestFiles.write;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixdaro.database.datastore.internal.impl.Datastore;
import com.ixdaro.database.datastore.internal.impl.FieldDescription;
import com.ixdaro.database.datastore.internal.impl.StoreDescription;
import com.ixdaro.source.common.api.report.impl.LogMessageHandler;
import com.ixdaro.source.common.internal.IInternalSource.ErrorHandling;
import com.ixdaro.source.parquet.api.IStoreToParquetMapping;
import com.ixdaro.source.parquet.api.impl.RegularParquetReaderFactory;
import com.ixdaro.source.parquet.api.parsers.impl.AdditionalParquetFieldParsers;
import com.ixdaro.source.parquet.internal.impl.ParquetParser;
import com.ixdaro.tech.chunks.api.types.Types;

import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.parquet.conf.PlainParquetConfiguration;
import org.apache.parquet.io.api.Binary;
import org.apache.parquet.io.api.PrimitiveConverter;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.junit.jupiter.api.io.TempDir;

class FieldParsersTest {

	@TempDir
	Path dir;

	/**
	 * Ten columns, in the same order as the store fields below, so row index i holds column i.
	 */
	static final Schema SCHEMA = schema(
			"{\"name\": \"id\", \"type\": \"int\"}",
			"{\"name\": \"ints\", \"type\": {\"type\": \"array\", \"items\": \"int\"}}",
			"{\"name\": \"longs\", \"type\": {\"type\": \"array\", \"items\": \"long\"}}",
			"{\"name\": \"floats\", \"type\": {\"type\": \"array\", \"items\": \"float\"}}",
			"{\"name\": \"doubles\", \"type\": {\"type\": \"array\", \"items\": \"double\"}}",
			"{\"name\": \"strings\", \"type\": {\"type\": \"array\", \"items\": [\"null\", \"string\"]}}",
			"{\"name\": \"bytes\", \"type\": \"bytes\"}",
			"{\"name\": \"fixed\", \"type\": {\"type\": \"fixed\", \"name\": \"f16\", \"size\": 16}}",
			"{\"name\": \"upper\", \"type\": \"string\"}",
			"{\"name\": \"kind\", \"type\": {\"type\": \"enum\", \"name\": \"k\", \"symbols\": [\"A\", \"B\"]}}");

	/**
	 * Type used for each array store field: the given content with the first two createType flags
	 * set.
	 */
	static int arrayOf(final int content) {
		return Types.createType(content, true, true, false, false, false);
	}

	/**
	 * false writes the two-level lists of older writers, true the three-level form.
	 */
	@ParameterizedTest
	@ValueSource(booleans = {false, true})
	void parsesListsBytesAndCustomFields(final boolean threeLevelLists) throws Exception {
		// 16 bytes holding 1.5 then 2.5 as big-endian doubles; used both as bytes and as the
		// 16-byte fixed value.
		final byte[] twoDoubles = ByteBuffer.allocate(16).putDouble(1.5).putDouble(2.5).array();
		// Only the three-level layout is given a null element, and the array must keep it at index
		// 1.
		final List<String> strings = threeLevelLists ? Arrays.asList("a", null, "b") : List.of("a", "b");
		final Path file = write(dir.resolve("f.parquet"), threeLevelLists, List.of(record(SCHEMA, 1, List.of(1, 2), List.of(3L), List.of(4f, 5f),
				List.of(6.5), strings, ByteBuffer.wrap(twoDoubles), new GenericData.Fixed(SCHEMA.getField("fixed").schema(), twoDoubles),
				"up", new GenericData.EnumSymbol(SCHEMA.getField("kind").schema(), "B"))));
		// bytes and fixed are declared as double arrays, so their 16 bytes are expected to load as
		// two doubles.
		final Datastore datastore = new Datastore(new StoreDescription("s", List.of(),
				new FieldDescription("id", Types.TYPE_INT_NULLABLE),
				new FieldDescription("ints", arrayOf(Types.CONTENT_INT)),
				new FieldDescription("longs", arrayOf(Types.CONTENT_LONG)),
				new FieldDescription("floats", arrayOf(Types.CONTENT_FLOAT)),
				new FieldDescription("doubles", arrayOf(Types.CONTENT_DOUBLE)),
				new FieldDescription("strings", arrayOf(Types.CONTENT_STRING)),
				new FieldDescription("bytes", arrayOf(Types.CONTENT_DOUBLE)),
				new FieldDescription("fixed", arrayOf(Types.CONTENT_DOUBLE)),
				new FieldDescription("upper", Types.TYPE_STRING_NULLABLE),
				new FieldDescription("kind", Types.TYPE_STRING_NULLABLE)));
		final AdditionalParquetFieldParsers parsers = new AdditionalParquetFieldParsers();
		// Custom converter for upper only: it decodes the binary as UTF-8 and adds the upper-cased
		// text to the parent, so "up" loads as "UP".
		parsers.addParser("upper", (parent, schema) -> new PrimitiveConverter() {
			@Override
			public void addBinary(final Binary value) {
				parent.add(value.toStringUsingUTF8().toUpperCase());
			}
		});
		// The parser is closed by try-with-resources, which ends the read before rows are checked.
		try (ParquetParser parser = new ParquetParser(datastore, new RegularParquetReaderFactory(), Executors.newSingleThreadExecutor(),
				new LogMessageHandler<>(), true, null, ErrorHandling.FAIL_FAST)) {
			datastore.startTransactionFromBranch(null, null);
			parser.parse(file, new PlainParquetConfiguration(), parsers, IStoreToParquetMapping.builder().onStore("s").build());
			datastore.commitTransaction();
		}

		final Object[] row = datastore.getRows("s").get(0);
		assertArrayEquals(new int[] {1, 2}, (int[]) row[1]);
		assertArrayEquals(new long[] {3L}, (long[]) row[2]);
		assertArrayEquals(new float[] {4f, 5f}, (float[]) row[3]);
		assertArrayEquals(new double[] {6.5}, (double[]) row[4]);
		// Matches the list of the chosen layout, with the null kept in the three-level case.
		assertArrayEquals(strings.toArray(), (String[]) row[5]);
		// Both the bytes and the fixed column decode to {1.5, 2.5}.
		assertArrayEquals(new double[] {1.5, 2.5}, (double[]) row[6]);
		assertArrayEquals(new double[] {1.5, 2.5}, (double[]) row[7]);
		// upper comes through the custom converter; the enum symbol loads as its name, "B".
		assertEquals(List.of("UP", "B"), Arrays.asList(row).subList(8, 10));
	}
}
