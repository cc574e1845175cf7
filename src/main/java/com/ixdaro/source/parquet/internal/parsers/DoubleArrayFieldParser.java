package com.ixdaro.source.parquet.internal.parsers;

import com.ixdaro.source.common.api.SourceLoggerConstants;
import com.ixdaro.source.parquet.api.IParquetParentContainer;
import com.ixdaro.source.parquet.api.parsers.IParquetFieldParser;
import com.ixdaro.source.parquet.private_.converters.PivotDoubleArrayConverter;
import com.ixdaro.source.parquet.private_.converters.PivotDoubleBytesConverter;
import com.ixdaro.source.parquet.private_.converters.PivotDoubleFixedConverter;
import com.ixdaro.source.parquet.private_.impl.ParquetConverterFactory;
import com.ixdaro.tech.logging.common.internal.LoggerSwitcher;

import java.util.List;

import org.apache.avro.Schema;
import org.apache.parquet.io.api.Converter;
import org.slf4j.Logger;

/**
 * Basic implementation of an {@link IParquetFieldParser} to create {@link PivotDoubleArrayConverter}
 *
 * <p>Q: should we create another class only specific for managed datastore ?
 */
public class DoubleArrayFieldParser implements IParquetFieldParser {

  private static final Logger LOGGER = SourceLoggerConstants.PARQUET_LOGGER;

  @Override
  public Converter getParser(IParquetParentContainer parent, Schema fieldSchema) {
    // The avro schema type picks the converter. Any type other than ARRAY, FIXED or BYTES yields
    // null, which callers must expect.
    switch (fieldSchema.getType()) {
      // This notice is logged at info level on every call that meets an ARRAY field.
      case ARRAY:
        // The parquet file was encoded using a pure avro schema instead of a parquet schema
        LoggerSwitcher.select(LOGGER, List.of(ParquetConverterFactory.OLD_LOGGER))
            .atInfo()
            .log(() -> "Parquet type ARRAY should not be used. Use BYTE ARRAY instead for better performance");
        return new PivotDoubleArrayConverter(parent, fieldSchema);
      case FIXED:
        // The byte width comes from the fixed size declared by the schema.
        return new PivotDoubleFixedConverter(parent, fieldSchema.getFixedSize());
      case BYTES:
        return new PivotDoubleBytesConverter(parent);
      default:
        return null;
    }
  }

  @Override
  public Class<?> getOutputType() {
    return double[].class;
  }
}
