package com.ixdaro.vallarel.loading.parquet.internal.impl;

import com.ixdaro.vallarel.application.internal.loading.Schema;
import com.ixdaro.source.parquet.api.parsers.impl.AdditionalParquetFieldParsers;

import java.util.Map;
import java.util.function.Function;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/** Information about a Parquet file. */
@EqualsAndHashCode
@ToString
@Getter
public final class ParquetFormat {

  /** Schema of the Parquet file. */
  private final Schema schema;

  private final AdditionalParquetFieldParsers additionalParser;

  /**
   * Keys are Parquet column names. The wildcard types mean nothing here checks a function's input
   * or output types.
   */
  private final Map<String, Function<?, ?>> columnCalculators;

  /**
   * Constructor.
   *
   * @param schema schema of the Parquet file.
   * @param additionalParser the additional parsers to use, linked to their corresponding source
   *     fields.
   * @param columnCalculators the column calculators, by Parquet column name.
   */
  public ParquetFormat(
      final Schema schema,
      final AdditionalParquetFieldParsers additionalParser,
      final Map<String, Function<?, ?>> columnCalculators) {
    this.schema = schema;
    this.additionalParser = additionalParser;
    // The map is stored as passed. Equality and hash code include all three fields, so later
    // changes to the map change both.
    this.columnCalculators = columnCalculators;
  }
}
