/*
 * Checks how a store mapping feeds each field: renamed Parquet fields, a record-to-object mapping,
 * typed column calculators, a legacy calculator and automatic completion with the rest of the
 * columns. load writes one known record, parses it into a fresh keyed store, and returns the
 * single row, so each expected value can be traced from the record. fullMapping is returned
 * unbuilt so a test can extend it before build. A last test checks that the builder refuses a
 * field fed twice and a legacy calculator for another field.
 */
package com.ixdaro.source.parquet.private_.impl;

import static com.ixdaro.source.parquet.ParquetTestFiles.record;
import static com.ixdaro.source.parquet.ParquetTestFiles.schema;
import static com.ixdaro.source.parquet.ParquetTestFiles.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ixdaro.database.datastore.internal.impl.Datastore;
import com.ixdaro.database.datastore.internal.impl.FieldDescription;
import com.ixdaro.database.datastore.internal.impl.StoreDescription;
import com.ixdaro.source.common.api.IColumnCalculator;
import com.ixdaro.source.common.api.report.impl.LogMessageHandler;
import com.ixdaro.source.common.internal.IInternalSource.ErrorHandling;
import com.ixdaro.source.parquet.api.IParquetRecord;
import com.ixdaro.source.parquet.api.IParquetRecordToObject;
import com.ixdaro.source.parquet.api.IStoreToParquetMapping;
import com.ixdaro.source.parquet.api.IStoreToParquetMappingBuilder;
import com.ixdaro.source.parquet.api.impl.RegularParquetReaderFactory;
import com.ixdaro.source.parquet.internal.impl.ParquetParser;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.core.api.exceptions.ConfigurationException;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

import org.apache.avro.Schema;
import org.apache.parquet.conf.PlainParquetConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StoreToParquetMappingBuilderTest {

	@TempDir
	Path dir;

	/**
	 * Type of a non-null store field: the given content with every createType flag off.
	 */
	static int type(final int content) {
		return Types.createType(content, false, false, false, false, false);
	}

	/** Calculator of the legacy API, reading the record it is given. */
	static IColumnCalculator<IParquetRecord> legacy(final String name) {
		// Calculator over the legacy API: its column name is the field it is given to, and it
		// returns the int at record position 1, which is a in load's schema, plus 100.
		return new IColumnCalculator<>() {
			@Override
			public String getColumnName() {
				return name;
			}

			@Override
			public Object compute(final IColumnCalculationContext<IParquetRecord> context) {
				return context.getContext().getInt(1) + 100;
			}
		};
	}

	/**
	 * Each call writes its own file, named from System.nanoTime, so the two calls in one test do
	 * not collide in dir. The record is id 1, a 2, b 1.5, c 2.5f, d 3L, e null, f 4. f has a
	 * default of -1 and is fed only by autocompletion.
	 */
	Object[] load(final IStoreToParquetMapping mapping) throws Exception {
		final Schema schema = schema(
				"{\"name\": \"id\", \"type\": \"int\"}", "{\"name\": \"a\", \"type\": \"int\"}", "{\"name\": \"b\", \"type\": \"double\"}",
				"{\"name\": \"c\", \"type\": \"float\"}", "{\"name\": \"d\", \"type\": \"long\"}",
				"{\"name\": \"e\", \"type\": [\"null\", \"string\"]}", "{\"name\": \"f\", \"type\": \"int\"}");
		final Path file = write(dir.resolve(System.nanoTime() + ".parquet"), true, List.of(record(schema, 1, 2, 1.5, 2.5f, 3L, null, 4)));
		final Datastore datastore = new Datastore(new StoreDescription("s", List.of("id"),
				new FieldDescription("id", type(Types.CONTENT_INT)),
				new FieldDescription("renamed", type(Types.CONTENT_INT)),
				new FieldDescription("obj", Types.TYPE_OBJECT),
				new FieldDescription("dbl", type(Types.CONTENT_DOUBLE)),
				new FieldDescription("flt", type(Types.CONTENT_FLOAT)),
				new FieldDescription("lng", type(Types.CONTENT_LONG)),
				new FieldDescription("int", type(Types.CONTENT_INT)),
				new FieldDescription("str", Types.TYPE_STRING_NULLABLE),
				new FieldDescription("nul", Types.TYPE_STRING_NULLABLE),
				new FieldDescription("legacy", Types.TYPE_INT_NULLABLE),
				new FieldDescription("f", type(Types.CONTENT_INT), -1)));
		try (ParquetParser parser = new ParquetParser(datastore, new RegularParquetReaderFactory(), Executors.newSingleThreadExecutor(),
				new LogMessageHandler<>(), true, null, ErrorHandling.FAIL_FAST)) {
			datastore.startTransactionFromBranch(null, null);
			parser.parse(file, new PlainParquetConfiguration(), null, mapping);
			datastore.commitTransaction();
		}
		// The single row, in store field order; index 10 is f.
		return datastore.getRows("s").get(0);
	}

	/**
	 * Left unbuilt so a test can add feedings or turn off autocompletion before build. id and f
	 * are not fed here, so autocompletion fills them from the columns of the same names.
	 */
	IStoreToParquetMappingBuilder.INamedStoreToParquetMappingBuilder fullMapping() {
		return IStoreToParquetMapping.builder().onStore("s")
				.feedStoreField("renamed").withParquetField("a")
				.feedStoreField("obj").mapToObject(schema -> (IParquetRecordToObject) (r, def) -> "#" + r.get(schema.getField("a").pos()))
				.feedStoreField("dbl").withColumnCalculator().fromSingleParquetField("b").mapDouble(x -> x * 2)
				.feedStoreField("flt").withColumnCalculator().fromSingleParquetField("c").mapFloat(x -> x + 1)
				.feedStoreField("lng").withColumnCalculator().fromSingleParquetField("d").mapLong(x -> -x)
				.feedStoreField("int").withColumnCalculator().fromSingleParquetField("a").mapInt(x -> x * 10)
				.feedStoreField("str").withColumnCalculator().fromSingleParquetField("e").map((String s) -> s.toUpperCase())
				.feedStoreField("nul").withColumnCalculator().fromSingleParquetField("e").mapNullable((String s, Object def) -> s == null ? "none" : s)
				.feedStoreField("legacy").withLegacyColumnCalculator(legacy("legacy"));
	}

	@Test
	void feedsStoreFieldsFromFieldsAndCalculators() throws Exception {
		// Traced from the record: renamed 2 from a; obj "#2"; dbl 1.5 * 2; flt 2.5 + 1; lng -3;
		// int 2 * 10 = 20; str null since e is null; nul "none" from mapNullable; legacy 2 + 100 =
		// 102; f 4.
		assertEquals(Arrays.asList(1, 2, "#2", 3.0, 3.5f, -3L, 20, null, "none", 102, 4), Arrays.asList(load(fullMapping().build())));
		// id is fed by hand since autocompletion is off, so f keeps its default -1.
		assertEquals(-1, load(fullMapping().feedStoreField("id").withParquetField("id").disableAutoComplete().build())[10],
				"no autocompletion of f");
	}

	@Test
	void refusesInconsistentFeedings() {
		// The second feedStoreField("a") must throw before any build.
		assertThrows(ConfigurationException.class,
				() -> IStoreToParquetMapping.builder().onStore("s").feedStoreField("a").withParquetField("a").feedStoreField("a"));
		// The calculator names column b while the field fed is a.
		assertThrows(ConfigurationException.class,
				() -> IStoreToParquetMapping.builder().onStore("s").feedStoreField("a").withLegacyColumnCalculator(legacy("b")));
	}
}
