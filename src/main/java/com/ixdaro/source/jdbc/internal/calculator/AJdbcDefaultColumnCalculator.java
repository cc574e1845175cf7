package com.ixdaro.source.jdbc.internal.calculator;

import com.ixdaro.source.common.api.IColumnCalculator;
import com.ixdaro.source.common.api.impl.AIndexedColumnCalculator;
import com.ixdaro.source.jdbc.internal.extractor.IValueExtractor;
import com.ixdaro.tech.chunks.api.vectors.ArrayVectorUtils;
import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.jdbc.internal.read.JdbcReaderUtils;

import java.sql.Array;
import java.sql.SQLException;
import java.sql.Types;

/**
 * An {@link IColumnCalculator} that returns its column value by reading the source value at the
 * specified {@link #getSourcePosition() position}.
 *
 * <p>This {@link IColumnCalculator} is aware of the columns in which to look for its actual input
 * value and handles empty strings as a {@code null} value.
 *
 * <ul>
 *   <li>If the topic source is a JDBC {@link java.sql.ResultSet}, pass the position of input value
 *       as specified by the get getters of {@link java.sql.ResultSet}.
 *   <li>If the topic source is an array of {@link Object}, pass the index of input value.
 * </ul>
 *
 * @param <ContextT> Type of {@link IValueExtractor} context
 */
public abstract class AJdbcDefaultColumnCalculator<ContextT>
    extends AIndexedColumnCalculator<ContextT> {

  /** Helper for typed extraction from the input topic source. */
  private final IValueExtractor<ContextT> extractor;

  /**
   * Constructor.
   *
   * @param columnName The name of this calculated column.
   * @param sourcePosition Position of the input field in the input topic source.
   * @param extractor Helper for typed extraction from the input topic source.
   */
  protected AJdbcDefaultColumnCalculator(
      final String columnName, final int sourcePosition, final IValueExtractor<ContextT> extractor) {
    super(columnName, sourcePosition);
    this.extractor = extractor;
  }

  @Override
  public Object compute(IColumnCalculator.IColumnCalculationContext<ContextT> context) {
    try {
      // Reads at the current sourcePosition, which setSourcePosition can change after
      // construction.
      final var rawValue = this.extractor.extract(context, this.sourcePosition);
      // Empty strings are read as null, JDBC arrays are converted to vectors
      if (rawValue instanceof String sValue && sValue.equals("")) {
        return null;
      } else if (rawValue instanceof Array array) {
        return handleArrayField(array);
      } else {
        return rawValue;
      }
    } catch (final Exception e) {
      // Also turns the checked SQLException from array conversion into an unchecked error, since
      // compute declares none.
      throw new IxdaRoRuntimeException("Error while parsing " + e);
    }
  }

  /**
   * Get the position of the field container used as input.
   *
   * @return the position of the source field
   */
  public int getSourcePosition() {
    return this.sourcePosition;
  }

  /**
   * Set the position of the field container used as input.
   *
   * @param index the index of the container to read
   */
  public void setSourcePosition(int index) {
    // The next compute call reads from the new index; no bounds are checked here.
    this.sourcePosition = index;
  }

  @Override
  public String toString() {
    return this.getClass().getSimpleName() + " [name=" + this.columnName + "]";
  }

  /**
   * Take an Array field value and return it as an IVector.
   *
   * @param value to handle
   * @return vector
   * @throws SQLException when field cannot be read
   */
  private static IVector handleArrayField(final Array value) throws SQLException {
    // Numeric element types become primitive vectors, and arrays holding only nulls make the
    // reader throw.
    return switch (value.getBaseType()) {
      case Types.FLOAT, Types.REAL ->
          JdbcReaderUtils.getFloatArrayVector(
              value, JdbcReaderUtils.ArrayWithOnlyNullBehavior.THROW);
      case Types.DOUBLE, Types.NUMERIC, Types.DECIMAL ->
          JdbcReaderUtils.getDoubleArrayVector(
              value, JdbcReaderUtils.ArrayWithOnlyNullBehavior.THROW);
      // TINYINT and SMALLINT elements are widened into the same int vector as INTEGER.
      case Types.TINYINT, Types.SMALLINT, Types.INTEGER ->
          JdbcReaderUtils.getIntArrayVector(
              value, JdbcReaderUtils.ArrayWithOnlyNullBehavior.THROW);
      case Types.BIGINT ->
          JdbcReaderUtils.getLongArrayVector(
              value, JdbcReaderUtils.ArrayWithOnlyNullBehavior.THROW);
      // Any other element type is read through getArray, which this cast expects to be an
      // Object[].
      default -> ArrayVectorUtils.objectVector((Object[]) value.getArray());
    };
  }
}
