package com.ixdaro.source.jdbc.api.calculator;

import com.ixdaro.source.common.api.impl.AIndexedColumnCalculator;
import com.ixdaro.source.jdbc.api.impl.ResultSetRow;

import java.sql.Timestamp;

/** Reads a TIMESTAMP column as a {@link java.time.LocalDateTime}. */
public class LocalDateTimeJdbcColumnCalculator extends AIndexedColumnCalculator<ResultSetRow> {

  /** @param columnName The name of the column, whose position is resolved by the channel factory. */
  public LocalDateTimeJdbcColumnCalculator(final String columnName) {
    super(columnName, -1);
  }

  @Override
  public Object compute(final IColumnCalculationContext<ResultSetRow> context) {
    final Object value = context.getContext().getObject(this.sourcePosition);
    // Null and values of any type other than Timestamp are returned unchanged. The conversion
    // keeps the nanoseconds.
    return value instanceof Timestamp timestamp ? timestamp.toLocalDateTime() : value;
  }
}
