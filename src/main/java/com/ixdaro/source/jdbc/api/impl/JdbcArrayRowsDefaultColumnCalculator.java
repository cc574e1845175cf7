package com.ixdaro.source.jdbc.api.impl;

import com.ixdaro.source.jdbc.internal.calculator.AJdbcDefaultColumnCalculator;
import com.ixdaro.source.jdbc.internal.extractor.IValueExtractor;

/** Default calculator of a column, reading a position of an {@code Object[]} row. */
public class JdbcArrayRowsDefaultColumnCalculator extends AJdbcDefaultColumnCalculator<Object[]> {

  /**
   * @param columnName The name of this calculated column.
   * @param sourcePosition The position of the column in the row.
   */
  public JdbcArrayRowsDefaultColumnCalculator(final String columnName, final int sourcePosition) {
    // The row type here is Object[], so the array-row extractor is required. All other behaviour
    // comes from the shared default calculator.
    super(columnName, sourcePosition, IValueExtractor.ARRAY_ROW_EXTRACTOR);
  }
}
