package com.ixdaro.source.jdbc.api.impl;

import com.ixdaro.source.jdbc.internal.calculator.AJdbcDefaultColumnCalculator;
import com.ixdaro.source.jdbc.internal.extractor.IValueExtractor;

/** Default calculator of a column, reading a position of a {@link ResultSetRow}. */
public class JdbcDefaultColumnCalculator extends AJdbcDefaultColumnCalculator<ResultSetRow> {

  /**
   * @param columnName The name of this calculated column.
   * @param sourcePosition The 0-based position of the column in the row.
   */
  public JdbcDefaultColumnCalculator(final String columnName, final int sourcePosition) {
    // The extractor must match the ResultSetRow row type. ResultSetRow indexes its array directly,
    // so the position is 0-based.
    super(columnName, sourcePosition, IValueExtractor.RESULT_SET_ROW_EXTRACTOR);
  }
}
