/*
 * Computes a column value for each row in two steps. It first extracts the raw value at
 * sourcePosition through the value extractor. It then passes that value to the array reader chosen
 * for the column's format and returns the reader's result unchanged.
 */
package com.ixdaro.source.jdbc.internal.calculator;

import com.ixdaro.source.common.api.IColumnCalculator;
import com.ixdaro.source.common.api.impl.AIndexedColumnCalculator;
import com.ixdaro.source.jdbc.internal.extractor.IValueExtractor;
import com.ixdaro.tech.jdbc.internal.read.IJdbcArrayToVectorReader;

public final class JdbcArrayVectorCalculator<ContextT> extends AIndexedColumnCalculator<ContextT> {

  private final IJdbcArrayToVectorReader jdbcArrayReader;
  private final IValueExtractor<ContextT> valueExtractor;

  public JdbcArrayVectorCalculator(
      final String columnName,
      final IValueExtractor<ContextT> valueExtractor,
      final IJdbcArrayToVectorReader jdbcArrayReader) {

    // -1 is stored as the source position, and compute reads sourcePosition as it stands when it
    // is called.
    super(columnName, -1);

    this.jdbcArrayReader = jdbcArrayReader;
    this.valueExtractor = valueExtractor;
  }

  @Override
  public Object compute(final IColumnCalculator.IColumnCalculationContext<ContextT> context) {
    final Object value = this.valueExtractor.extract(context, this.sourcePosition);

    return this.jdbcArrayReader.read(value);
  }
}
