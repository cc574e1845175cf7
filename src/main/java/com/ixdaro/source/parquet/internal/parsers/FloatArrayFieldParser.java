package com.ixdaro.source.parquet.internal.parsers;

import com.ixdaro.source.parquet.api.IParquetParentContainer;
import com.ixdaro.source.parquet.api.parsers.IParquetFieldParser;
import com.ixdaro.source.parquet.private_.converters.PivotFloatArrayConverter;

import org.apache.avro.Schema;
import org.apache.parquet.io.api.Converter;

/**
 * Basic implementation of an {@link IParquetFieldParser} to create {@link
 * PivotFloatArrayConverter}.
 *
 * <p>Q: should we create another class only specific for managed datastore ?
 */
public class FloatArrayFieldParser implements IParquetFieldParser {

  @Override
  public Converter getParser(IParquetParentContainer parent, Schema fieldSchema) {
    // Every schema type gets this converter; unlike the double and string parsers, this one never
    // returns null.
    return new PivotFloatArrayConverter(parent, fieldSchema);
  }

  @Override
  public Class<?> getOutputType() {
    return float[].class;
  }
}
