package com.ixdaro.source.jdbc.internal.translator;

import com.ixdaro.database.datastore.api.description.IFieldDescription;
import com.ixdaro.source.common.api.IColumnCalculator;
import com.ixdaro.source.common.api.impl.ATranslatorWithColumnCalculators;
import com.ixdaro.source.common.api.impl.ColumnCalculationContext;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * A {@link ATranslatorWithColumnCalculators translator} that converts a {@code ContextT} object
 * into an array of {@link Object} using its column calculators.
 * <p>
 * If store fields are given, only the columns matching these fields are kept, in the order of the
 * store fields.
 *
 * @param <ContextT> The raw type of the messages on the topic
 */
public class JdbcTuplizer<ContextT>
    extends ATranslatorWithColumnCalculators<ContextT, Object[], ContextT> {

  /** The positions of the store fields in the tuple. */
  private final @Nullable int[] storeFieldPositions;

  /** Only here to prevent the deprecation warnings. */
  @Deprecated(since = "6.1.1", forRemoval = true)
  public JdbcTuplizer() {
    // Null positions make translate return the full tuple, as when no store fields are given.
    this.storeFieldPositions = null;
  }

  /**
   * @param columnCalculatorCollection The collection of columns to compute. Note that the number
   *     and order of these calculators will define the tuple structure.
   * @see JdbcTuplizer
   */
  public JdbcTuplizer(final List<IColumnCalculator<ContextT>> columnCalculatorCollection) {
    this(columnCalculatorCollection, null);
  }

  /**
   * @param columnCalculatorCollection The collection of columns to compute. Note that the number
   *     and order of these calculators will define the tuple structure.
   * @param storeFields The fields on the store, use for column pruning. If {@code null} all fields
   *     are kept.
   * @see JdbcTuplizer
   */
  public JdbcTuplizer(
      final List<IColumnCalculator<ContextT>> columnCalculatorCollection,
      @Nullable final List<? extends IFieldDescription> storeFields) {
    super(columnCalculatorCollection);
    // Maps each store field to the position of its calculator's column. For example, calculators
    // [a, b, c] and store fields [b, a] give positions [1, 0], so the tuple [x, y, z] is returned
    // as [y, x].
    this.storeFieldPositions =
        storeFields == null
            ? null
            : storeFields.stream()
                .mapToInt(
                    field ->
                        this.columnIndex.get(field.getName()))
                .toArray();
  }

  @Override
  public Object[] translate(final ContextT input) {
    try {
      // Every calculator fills its own slot, even for columns that pruning drops later.
      final Object[] tuple = new Object[this.columnCalculators.length];
      final ColumnCalculationContext<ContextT> context =
          this.calculationContext.get();
      context.processTuple(input, tuple);
      if (this.storeFieldPositions == null) {
        // Without store fields, the tuple keeps the calculator order and length.
        return tuple;
      } else {
        final Object[] storeTuple = new Object[storeFieldPositions.length];
        for (int i = 0; i < storeTuple.length; i++) {
          // A store field listed twice copies the same column value into both slots.
          storeTuple[i] = tuple[storeFieldPositions[i]];
        }
        return storeTuple;
      }
    } catch (final Exception e) {
      // Any failure, including one from a calculator, is wrapped, and the message includes the
      // input's string form.
      throw new IxdaRoRuntimeException("Could not tuplize " + input, e);
    }
  }
}
