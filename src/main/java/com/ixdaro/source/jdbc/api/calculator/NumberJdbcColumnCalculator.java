package com.ixdaro.source.jdbc.api.calculator;

import com.ixdaro.source.common.api.IColumnCalculator;
import com.ixdaro.source.common.api.impl.AIndexedColumnCalculator;
import com.ixdaro.source.jdbc.api.impl.ResultSetRow;
import com.ixdaro.tech.chunks.api.types.ContentType;

import java.util.function.Function;

import org.jspecify.annotations.Nullable;

/** Reads a numeric column as the number type of the store field. */
public class NumberJdbcColumnCalculator extends AIndexedColumnCalculator<ResultSetRow> {

  private final Function<Number, Object> converter;

  private NumberJdbcColumnCalculator(final String columnName, final Function<Number, Object> converter) {
    // -1 stands for a position not known yet; the column name is kept so that the channel factory
    // can resolve the position later.
    super(columnName, -1);
    this.converter = converter;
  }

  /**
   * @param columnName The name of the column, whose position is resolved by the channel factory.
   * @param storeType The content type of the store field.
   * @return the calculator converting to the store type, {@code null} if it is not a number type
   */
  public static @Nullable IColumnCalculator<ResultSetRow> tryCreate(final String columnName, final ContentType storeType) {
    // Only the four number store types get a calculator. Any other type returns null, so the
    // caller can try a different reader.
    return switch (storeType) {
      case INTEGER -> new NumberJdbcColumnCalculator(columnName, Number::intValue);
      case LONG -> new NumberJdbcColumnCalculator(columnName, Number::longValue);
      case FLOAT -> new NumberJdbcColumnCalculator(columnName, Number::floatValue);
      case DOUBLE -> new NumberJdbcColumnCalculator(columnName, Number::doubleValue);
      default -> null;
    };
  }

  @Override
  public Object compute(final IColumnCalculationContext<ResultSetRow> context) {
    final Object value = context.getContext().getObject(this.sourcePosition);
    // A non-Number value, null included, is returned unchanged. A Number is converted, e.g. a
    // BigDecimal 12.7 read for an INTEGER field gives 12.
    return value instanceof Number number ? this.converter.apply(number) : value;
  }
}
