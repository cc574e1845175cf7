package com.ixdaro.source.parquet;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.apache.parquet.avro.AvroParquetWriter;
import org.apache.parquet.conf.PlainParquetConfiguration;
import org.apache.parquet.hadoop.ParquetWriter;
import org.apache.parquet.hadoop.metadata.CompressionCodecName;
import org.apache.parquet.io.LocalOutputFile;

/** Writes the Parquet files of the tests. */
public final class ParquetTestFiles {

	private ParquetTestFiles() {}

	/** @return an Avro record schema parsed from its JSON fields, such as {@code {"name": "id", "type": "int"}} */
	public static Schema schema(final String... fields) {
		// Every schema is a record named "r". Each argument is one JSON field object.
		return new Schema.Parser().parse("{\"type\": \"record\", \"name\": \"r\", \"fields\": [" + String.join(",", fields) + "]}");
	}

	/** @return a record of the schema with the given values, in field order */
	public static GenericRecord record(final Schema schema, final Object... values) {
		final GenericRecord record = new GenericData.Record(schema);
		for (int i = 0; i < values.length; i++) {
			// Values are set by position, so they must follow the schema's field order.
			record.put(i, values[i]);
		}
		return record;
	}

	/** Writes records in a Parquet file, with lists of three levels or of the two levels of older writers. */
	public static Path write(final Path file, final boolean threeLevelLists, final List<GenericRecord> records) throws IOException {
		// The schema comes from the first record, so records must not be empty and must all share
		// that schema.
		try (ParquetWriter<GenericRecord> writer = AvroParquetWriter.<GenericRecord>builder(new LocalOutputFile(file))
				.withSchema(records.get(0).getSchema())
				.withConf(new PlainParquetConfiguration(Map.of("parquet.avro.write-old-list-structure", String.valueOf(!threeLevelLists))))
				.withCompressionCodec(CompressionCodecName.UNCOMPRESSED)
				.withRowGroupSize(1024L)
				.build()) {
			for (final GenericRecord record : records) {
				writer.write(record);
			}
		}
		return file;
	}
}
