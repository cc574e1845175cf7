/*
 * Infers a store schema from the Parquet files behind a local or cloud path. It opens one file
 * chosen by a helper, reads only that file's footer schema, converts it to an Avro schema and maps
 * each top-level field to a store Type. Timestamp and date fields also get a calculator that turns
 * the raw stored number into a java.time value. Calculators are collected by column name in the
 * returned ParquetParsingInfo. The visitor holds no state, so the single shared INSTANCE can serve
 * every caller.
 */
package com.ixdaro.vallarel.loading.parquet.internal.visitor;

import com.ixdaro.vallarel.application.internal.loading.Type;
import com.ixdaro.vallarel.application.internal.loading.cloud.ACloudPath;
import com.ixdaro.vallarel.application.private_.impl.SchemaBuilder;
import com.ixdaro.vallarel.application.private_.util.files.LocalPath;
import com.ixdaro.vallarel.application.private_.util.files.PurePath;
import com.ixdaro.vallarel.loading.parquet.internal.cloud.CloudParquetHelper;
import com.ixdaro.vallarel.loading.parquet.internal.impl.ParquetParsingInfo;
import com.ixdaro.vallarel.loading.parquet.internal.local.LocalParquetHelper;
import com.ixdaro.cloud.common.api.entity.ICloudEntity;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.util.IPair;
import com.ixdaro.tech.core.api.util.Pair;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.apache.avro.LogicalType;
import org.apache.avro.LogicalTypes;
import org.apache.avro.Schema;
import org.apache.parquet.avro.AvroSchemaConverter;
import org.apache.parquet.hadoop.ParquetFileReader;
import org.apache.parquet.schema.MessageType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Visitor used to discover a {@link ParquetParsingInfo}
 */
public class ParquetDiscoveryPathVisitor implements PurePath.Visitor<ParquetParsingInfo> {

  /**
   * The constructor is private, so this is the only instance.
   */
  public static final ParquetDiscoveryPathVisitor INSTANCE = new ParquetDiscoveryPathVisitor();

  private static final Logger LOGGER =
      LoggerFactory.getLogger(ParquetDiscoveryPathVisitor.class);

  private ParquetDiscoveryPathVisitor() {

  }

  @Override
  public ParquetParsingInfo visit(LocalPath localPath) {
    // Only the first non-empty, non-.crc file found by the helper is inspected, so other files
    // under the path are not checked against its schema; try-with-resources closes the reader once
    // discovery returns.
    try (ParquetFileReader reader = LocalParquetHelper.getFirstParquetFileReader(
        localPath
    )) {
      LOGGER.info("Discovery will be done on parquet {}", reader.getFile());
      return discover(reader, new AvroSchemaConverter());
    } catch (IOException e) {
      throw new IxdaRoRuntimeException("Could read parquet metadata of cloud file.");
    }
  }

  @Override
  public <EntityT extends ICloudEntity> ParquetParsingInfo visit(
      ACloudPath<EntityT, ?> cloudPath) {
    try (ParquetFileReader reader =
             CloudParquetHelper.getFirstParquetFileReader(cloudPath)) {
      return discover(reader, new AvroSchemaConverter());
    } catch (IOException e) {
      throw new IxdaRoRuntimeException("Could read parquet metadata of cloud file.");
    }
  }

  /**
   * Discovers a {@link ParquetParsingInfo} given an {@link ParquetFileReader}
   */
  private static ParquetParsingInfo discover(
      ParquetFileReader fileReader, AvroSchemaConverter converter) {
    // Only footer metadata is needed here; no row data is decoded.
    MessageType parquetSchema = fileReader.getFileMetaData().getSchema();
    // The Avro form exposes Parquet lists as arrays and annotations as logical types, which
    // matchParquetType inspects.
    Schema avroSchema = converter.convert(parquetSchema);
    return convertParquetSchema(avroSchema);
  }

  /**
   * Converts the given {@link Schema} to {@link ParquetParsingInfo}
   */
  protected static ParquetParsingInfo convertParquetSchema(final Schema parquetSchema) {
    SchemaBuilder schemaBuilder = SchemaBuilder.startBuilding();
    Map<String, Function<?, ?>> columnCalculators = new HashMap<>();
    // Fields are added to the builder in the order the file schema lists them.
    for (final Schema.Field parquetField : parquetSchema.getFields()) {
      IPair<Type, Function<?, ?>> typeAndCalculator = matchParquetType(parquetField);
      Type type = typeAndCalculator.getLeft();
      Function<?, ?> columnCalculator = typeAndCalculator.getRight();
      final String name = parquetField.name();
      // The message is built in a supplier, so it is formatted only when info logging is enabled.
      LOGGER.atInfo().log(
          () -> "Discovered parquet column %s with type %s".formatted(
              name,
              type.getParser()));
      schemaBuilder.withField(name, type);
      // Only timestamp and date columns have calculators, so other columns are absent from the
      // map.
      if (columnCalculator != null) {
        columnCalculators.put(name, columnCalculator);
      }
    }
    return new ParquetParsingInfo(schemaBuilder.build(), columnCalculators);
  }

  /**
   * Matches a {@link Schema.Field} to a {@link Type} with potential calculations to be done on a field to
   * maintain data accuracy
   */
  private static IPair<Type, Function<?, ?>> matchParquetType(
      final Schema.Field parquetField) {
    // getNonNull unwraps an optional union such as [null, long] to its non-null branch, so
    // nullable columns are matched by their value type.
    final Schema parquetFieldSchema = AvroSchemaConverter.getNonNull(parquetField.schema());

    final LogicalType logicalType = parquetFieldSchema.getLogicalType();
    if (logicalType != null) {
      // The value is a Long of epoch milliseconds read at UTC; for example 86_400_000 becomes
      // 1970-01-02T00:00. Local timestamps go through the same UTC reading, so no zone shift is
      // applied.
      if (logicalType instanceof LogicalTypes.TimestampMillis
          || logicalType instanceof LogicalTypes.LocalTimestampMillis) {
        return new Pair<>(
            Type.LOCAL_DATE_TIME,
            (Function<Object, Object>) millis -> epochToLocalDateTime((Long) millis)
        );
      } else if (logicalType instanceof LogicalTypes.TimestampMicros
          || logicalType instanceof LogicalTypes.LocalTimestampMicros) {
        // Microseconds are cut down to milliseconds before conversion, dropping the
        // sub-millisecond part: 1_500_999 µs becomes 1_500 ms, which is 1970-01-01T00:00:01.500.
        return new Pair<>(
            Type.LOCAL_DATE_TIME,
            (Function<Object, Object>) micros -> epochToLocalDateTime(
                TimeUnit.MILLISECONDS.convert((long) micros, TimeUnit.MICROSECONDS)
            )
        );
      } else if (logicalType instanceof LogicalTypes.Date) {
        // The value is an int count of days since 1970-01-01, so 365 becomes 1971-01-01. Any other
        // logical type falls through to the physical-type switch below.
        return new Pair<>(
            Type.LOCAL_DATE,
            (Function<Object, Object>) day -> LocalDate.ofEpochDay((int) day)
        );
      }
    }

    // Numeric columns map to nullable store types, while strings and booleans use the plain ones.
    switch (parquetFieldSchema.getType()) {
      case STRING -> {
        return new Pair<>(Type.STRING, null);
      }
      case INT -> {
        return new Pair<>(Type.NULLABLE_INTEGER, null);
      }
      case LONG -> {
        return new Pair<>(Type.NULLABLE_LONG, null);
      }
      case BOOLEAN -> {
        return new Pair<>(Type.BOOLEAN, null);
      }
      case FLOAT -> {
        return new Pair<>(Type.NULLABLE_FLOAT, null);
      }
      case DOUBLE -> {
        return new Pair<>(Type.NULLABLE_DOUBLE, null);
      }
      case ARRAY -> {
        // The element type picks a typed array; any other element type, records included, yields
        // OBJECT_ARRAY.
        Schema.Type subType = extractArrayType(parquetFieldSchema);
        if (subType == Schema.Type.DOUBLE) {
          return new Pair<>(Type.DOUBLE_ARRAY, null);
        } else if (subType == Schema.Type.INT) {
          return new Pair<>(Type.INTEGER_ARRAY, null);
        } else if (subType == Schema.Type.LONG) {
          return new Pair<>(Type.LONG_ARRAY, null);
        } else if (subType == Schema.Type.FLOAT) {
          return new Pair<>(Type.FLOAT_ARRAY, null);
        } else {
          return new Pair<>(Type.OBJECT_ARRAY, null);
        }
      }
      case FIXED -> {
        // Fixed-size binaries hold packed doubles, unless they carry another logical type or a size no doubles fill
        if (logicalType != null || parquetFieldSchema.getFixedSize() % Double.BYTES != 0) {
          return new Pair<>(Type.OBJECT, null);
        }
        // For example, a size of 16 bytes divides by Double.BYTES (8) and holds two doubles, while
        // a size of 12 falls to OBJECT above.
        return new Pair<>(Type.DOUBLE_ARRAY, null);
      }
      default -> {
        // Any other type is loaded as a plain object
        return new Pair<>(Type.OBJECT, null);
      }
    }
  }

  /**
   * Extract the primitive type from the {@link Schema}
   *
   * @param arraySchema should be an array schema
   * @return primitive type existing in the array
   */
  private static Schema.Type extractArrayType(final Schema arraySchema) {
    // The element schema may itself be an optional union, so it is unwrapped before its type is
    // read.
    final Schema.Type subType = AvroSchemaConverter.getNonNull(arraySchema.getElementType())
        .getType();
    if (subType == Schema.Type.RECORD) { // Nested array type
      // For record elements only the first field's type is used, and any further fields are
      // ignored.
      return AvroSchemaConverter.getNonNull(
          arraySchema.getElementType().getFields().getFirst()
              .schema()
      ).getType();
    } else {
      return subType;
    }
  }

  /**
   * @return a {@link LocalDateTime} object from epochMillis
   */
  private static LocalDateTime epochToLocalDateTime(long epochMillis) {
    // A UTC offset makes the LocalDateTime show the UTC clock time whatever the JVM's default zone
    // is.
    return LocalDateTime.ofInstant(Instant.ofEpochMilli(epochMillis), ZoneOffset.UTC);
  }
}
