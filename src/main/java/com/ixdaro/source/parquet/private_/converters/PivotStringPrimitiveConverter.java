package com.ixdaro.source.parquet.private_.converters;

import com.ixdaro.source.parquet.api.IParquetParentContainer;

import org.apache.parquet.io.api.Binary;
import org.apache.parquet.io.api.PrimitiveConverter;

/** Converter passing binary values to its parent as UTF-8 strings. */
public class PivotStringPrimitiveConverter extends PrimitiveConverter {

  /** The parent to pass the strings to. */
  protected final IParquetParentContainer parent;

  /** @param parent The parent to pass the strings to. */
  public PivotStringPrimitiveConverter(final IParquetParentContainer parent) {
    this.parent = parent;
  }

  @Override
  public void addBinary(final Binary value) {
    // Each binary is decoded as UTF-8 and passed on as a String, with one add per value received.
    this.parent.add(value.toStringUsingUTF8());
  }
}
