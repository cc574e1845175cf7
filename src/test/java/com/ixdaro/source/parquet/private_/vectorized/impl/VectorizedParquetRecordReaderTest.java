/*
 * Checks that the Parquet parser loads the same rows whichever reader it uses. The test writes 600
 * generated records, with nullable scalars and two list columns, to a file that spans several row
 * groups. It then loads that file with the default batched reader, with 7-row batches and with the
 * non-batched reader, and compares the results row by row. The whole check runs once with
 * three-level lists and once without.
 */
package com.ixdaro.source.parquet.private_.vectorized.impl;

import static com.ixdaro.source.parquet.ParquetTestFiles.record;
import static com.ixdaro.source.parquet.ParquetTestFiles.schema;
import static com.ixdaro.source.parquet.ParquetTestFiles.write;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaro.database.datastore.internal.impl.Datastore;
import com.ixdaro.database.datastore.internal.impl.FieldDescription;
import com.ixdaro.database.datastore.internal.impl.StoreDescription;
import com.ixdaro.source.parquet.api.IParquetParser;
import com.ixdaro.source.parquet.api.IParquetParserBuilder;
import com.ixdaro.source.parquet.api.IStoreToParquetMapping;
import com.ixdaro.source.parquet.internal.impl.ParquetParserBuilder;
import com.ixdaro.tech.chunks.api.types.Types;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;
import java.util.stream.IntStream;

import org.apache.avro.Schema;
import org.apache.parquet.conf.PlainParquetConfiguration;
import org.apache.parquet.hadoop.ParquetFileReader;
import org.apache.parquet.io.LocalInputFile;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.junit.jupiter.api.io.TempDir;

class VectorizedParquetRecordReaderTest {

	@TempDir
	Path dir;

	/**
	 * Store type for the list columns ints and strs, built from the given content type.
	 */
	static int array(final int content) {
		return Types.createType(content, true, true, false, false, false);
	}

	/**
	 * Builds a fresh datastore whose store s is keyed on the non-nullable int column i, lets the
	 * caller configure the parser builder, and parses the whole file into s inside one
	 * transaction. Each call has its own datastore, so the three loads never share rows.
	 */
	static List<Object[]> load(final Path file, final Function<IParquetParserBuilder, IParquetParserBuilder> readers) throws Exception {
		final Datastore datastore = new Datastore(new StoreDescription("s", List.of("i"),
				new FieldDescription("i", Types.createType(Types.CONTENT_INT, false, false, false, false, false)),
				new FieldDescription("l", Types.TYPE_LONG_NULLABLE),
				new FieldDescription("f", Types.TYPE_FLOAT_NULLABLE),
				new FieldDescription("d", Types.TYPE_DOUBLE_NULLABLE),
				new FieldDescription("b", Types.TYPE_BOOLEAN),
				new FieldDescription("s", Types.TYPE_STRING_NULLABLE),
				new FieldDescription("ints", array(Types.CONTENT_INT)),
				new FieldDescription("strs", array(Types.CONTENT_STRING))));
		try (IParquetParser parser = readers.apply(new ParquetParserBuilder(datastore)).build()) {
			datastore.startTransactionFromBranch(null, null);
			parser.parse(file, new PlainParquetConfiguration(), null, IStoreToParquetMapping.builder().onStore("s").build());
			datastore.commitTransaction();
		}
		// Rows are sorted by the key column so that the lists from different readers line up index
		// by index, whatever order each reader produced them in.
		return datastore.getRows("s").stream().sorted(Comparator.comparing(row -> (Integer) row[0])).toList();
	}

	@ParameterizedTest
	@ValueSource(booleans = {false, true})
	void batchedAndRegularReadersGiveTheSameRecords(final boolean threeLevelLists) throws Exception {
		// Only the three-level run declares nullable list items, which matches the null element
		// that the generator writes at index 1 in that run alone.
		final String nullableItems = threeLevelLists ? "[\"null\", \"int\"]" : "\"int\"";
		final Schema schema = schema(
				"{\"name\": \"i\", \"type\": \"int\"}", "{\"name\": \"l\", \"type\": [\"null\", \"long\"]}",
				"{\"name\": \"f\", \"type\": [\"null\", \"float\"]}", "{\"name\": \"d\", \"type\": \"double\"}",
				"{\"name\": \"b\", \"type\": \"boolean\"}", "{\"name\": \"s\", \"type\": [\"null\", \"string\"]}",
				"{\"name\": \"ints\", \"type\": [\"null\", {\"type\": \"array\", \"items\": " + nullableItems + "}]}",
				"{\"name\": \"strs\", \"type\": {\"type\": \"array\", \"items\": \"string\"}}");
		// l is null when i % 4 == 0, f is null when i % 5 == 0, s is null when i % 3 == 0 and ints
		// is null when i % 7 == 0. Otherwise ints holds i % 4 elements i, i + 1, ... and strs
		// holds i % 3 elements e0, e1, ...
		final Path file = write(dir.resolve("f.parquet"), threeLevelLists, IntStream.range(0, 600).mapToObj(i -> record(schema,
				i, i % 4 == 0 ? null : (long) i, i % 5 == 0 ? null : i / 4f, i * 0.5, i % 2 == 0, i % 3 == 0 ? null : "s" + i,
				i % 7 == 0 ? null : IntStream.range(0, i % 4).mapToObj(e -> threeLevelLists && e == 1 ? null : i + e).toList(),
				IntStream.range(0, i % 3).mapToObj(e -> "e" + e).toList())).toList());
		// Requiring more than three row groups makes the batched readers continue across row-group
		// boundaries.
		try (ParquetFileReader footer = ParquetFileReader.open(new LocalInputFile(file))) {
			assertTrue(footer.getRowGroups().size() > 3, "several row groups");
		}

		final List<Object[]> batched = load(file, builder -> builder);
		// 7 does not divide 600 (85 full batches plus 5 rows), so the last batch is partial.
		final List<Object[]> smallBatches = load(file, builder -> builder.withBatchSize(7));
		final List<Object[]> regular = load(file, IParquetParserBuilder::nonBatched);
		assertEquals(600, regular.size());
		for (int i = 0; i < regular.size(); i++) {
			assertTrue(Arrays.deepEquals(regular.get(i), batched.get(i)), Arrays.deepToString(batched.get(i)));
			assertTrue(Arrays.deepEquals(regular.get(i), smallBatches.get(i)), Arrays.deepToString(smallBatches.get(i)));
		}
		// Row 1: 1 % 4 and 1 % 5 are non-zero, so l = 1L and f = 1 / 4f = 0.25. 1 is odd, so b =
		// false. ints has 1 % 4 = 1 element (1) and strs has 1 % 3 = 1 element (e0).
		assertArrayEquals(new Object[] {1, 1L, 0.25f, 0.5, false, "s1", new int[] {1}, new String[] {"e0"}}, regular.get(1));
		// Row 7: 7 % 7 == 0, so ints is null, while f = 7 / 4f = 1.75 and d = 3.5.
		assertEquals(Arrays.asList(7, 7L, 1.75f, 3.5, false, "s7", null), Arrays.asList(regular.get(7)).subList(0, 7));
		// Row 11 has 11 % 4 = 3 elements: 11, 12 and 13. In the three-level run the element at
		// index 1 is written as null and loads as 0.
		assertArrayEquals(new int[] {11, threeLevelLists ? 0 : 12, 13}, (int[]) regular.get(11)[6]);
		// Row 8 has 8 % 4 = 0 elements, but 8 % 7 != 0, so its list is empty rather than null and
		// loads as an empty array.
		assertArrayEquals(new int[0], (int[]) regular.get(8)[6]);
	}
}
