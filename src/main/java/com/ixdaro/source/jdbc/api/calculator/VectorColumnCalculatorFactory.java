package com.ixdaro.source.jdbc.api.calculator;

import com.ixdaro.source.common.api.IColumnCalculator;
import com.ixdaro.source.jdbc.api.impl.ResultSetRow;
import com.ixdaro.source.jdbc.internal.calculator.IVectorColumnCalculatorFactory;
import com.ixdaro.tech.chunks.api.types.ContentType;

import org.jspecify.annotations.Nullable;

/** Creates the calculators reading array columns into vectors. */
public final class VectorColumnCalculatorFactory {

  /** How a column holds its array. */
  public enum ResultSetArrayFormat {
    /** A {@link java.sql.Array}. */
    JDBC_ARRAY,
    /** A JSON array text. */
    JSON
  }

  /**
   * Only static factory methods; no instances.
   */
  private VectorColumnCalculatorFactory() {}

  /**
   * @param columnName The name of the column, whose position is resolved by the channel factory.
   * @param format How the column holds its array.
   * @param contentType The content type of the store field.
   * @return the calculator of a {@link ResultSetRow} column, {@code null} if no reader handles these types
   */
  public static @Nullable IColumnCalculator<ResultSetRow> tryCreateForNativeRows(
      final String columnName, final ResultSetArrayFormat format, final ContentType contentType) {
    // A null result means no reader exists for this pair of array format and content type. The
    // caller must handle that case.
    return IVectorColumnCalculatorFactory.NATIVE_ROWS_FACTORY.tryCreate(columnName, format, contentType);
  }
}
