package com.ixdaro.source.parquet.internal.parsers;

import com.ixdaro.source.parquet.api.IParquetParentContainer;
import com.ixdaro.source.parquet.api.parsers.IParquetFieldParser;
import com.ixdaro.source.parquet.private_.converters.PivotLongArrayConverter;

import org.apache.avro.Schema;
import org.apache.parquet.io.api.Converter;

/**
 * Basic implementation of an {@link IParquetFieldParser} to create {@link PivotLongArrayConverter}
 *
 * <p>Q: should we create another class only specific for managed datastore ?
 */
public class LongArrayFieldParser implements IParquetFieldParser {
  @Override
  public Converter getParser(final IParquetParentContainer parent, final Schema fieldSchema) {
    // Every schema type gets this converter; unlike the double and string parsers, this one never
    // returns null.
    return new PivotLongArrayConverter(parent, fieldSchema);
  }

  @Override
  public Class<?> getOutputType() {
    return long[].class;
  }
}
