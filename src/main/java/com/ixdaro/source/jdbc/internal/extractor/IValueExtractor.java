package com.ixdaro.source.jdbc.internal.extractor;

import com.ixdaro.source.common.api.IColumnCalculator;
import com.ixdaro.source.jdbc.api.impl.ResultSetRow;

/**
 * Extracts the value of a column from the raw object ({@link ResultSetRow} or an {@link
 * java.lang.Object Object[]}) passed by a {@link
 * com.ixdaro.source.common.api.impl.ATranslatorWithColumnCalculators translator} to its column
 * calculators.
 */
@FunctionalInterface
public interface IValueExtractor<ContextT> {

  /** The simple {@link IValueExtractor} used for the {@link ResultSetRow}. */
  IValueExtractor<ResultSetRow> RESULT_SET_ROW_EXTRACTOR =
      (context, sourceColumn) -> context.getContext().getObject(sourceColumn);

  /** The simple {@link IValueExtractor} used for the Object[] POJO. */
  IValueExtractor<Object[]> ARRAY_ROW_EXTRACTOR =
      (context, sourceColumn) -> context.getContext()[sourceColumn];

  /** Extracts the value of a column from the raw object. */
  Object extract(
      final IColumnCalculator.IColumnCalculationContext<ContextT> context, final int sourceColumn);
}
