package com.ixdaro.source.jdbc.internal.calculator;

import com.ixdaro.source.jdbc.api.calculator.VectorColumnCalculatorFactory;
import com.ixdaro.source.jdbc.api.impl.ResultSetRow;
import com.ixdaro.source.jdbc.internal.extractor.IValueExtractor;
import com.ixdaro.tech.chunks.api.types.ContentType;
import com.ixdaro.tech.jdbc.internal.read.IJdbcArrayToVectorReader;

import org.jspecify.annotations.Nullable;

/**
 * Only getValueExtractor is abstract, which lets the two row factories below be written as
 * lambdas.
 */
public interface IVectorColumnCalculatorFactory<ContextT> {

  /**
   * An {@link IVectorColumnCalculatorFactory} that retrieves the column values from a {@link
   * ResultSetRow}.
   */
  IVectorColumnCalculatorFactory<ResultSetRow> NATIVE_ROWS_FACTORY =
      () -> IValueExtractor.RESULT_SET_ROW_EXTRACTOR;

  /**
   * An {@link IVectorColumnCalculatorFactory} that retrieves the column values from an {@code
   * Object[]} containing each field value as an {@link Object}.
   */
  IVectorColumnCalculatorFactory<Object[]> ARRAYS_ROWS_FACTORY =
      () -> IValueExtractor.ARRAY_ROW_EXTRACTOR;

  /** Returns {@code null} when no array reader handles the given formats. */
  default @Nullable JdbcArrayVectorCalculator<ContextT> tryCreate(
      final String columnName,
      final VectorColumnCalculatorFactory.ResultSetArrayFormat resultWrapperFormat,
      final ContentType resultElementFormat) {

    final IJdbcArrayToVectorReader arrayReader =
        JdbcArrayReaderProvider.tryRetrieve(resultWrapperFormat, resultElementFormat);
    // An unsupported wrapper and element pair gives null, not an exception, so callers must check
    // the result.
    if (null == arrayReader) {
      return null;
    }

    // Each call builds a new calculator, but the reader comes from a static table and is shared by
    // all of them.
    return new JdbcArrayVectorCalculator<>(columnName, this.getValueExtractor(), arrayReader);
  }

  IValueExtractor<ContextT> getValueExtractor();
}
