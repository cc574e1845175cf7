package com.ixdaro.source.jdbc.internal.calculator;

import com.ixdaro.source.common.api.IColumnCalculator;
import com.ixdaro.source.common.api.foundry.operation.IDataLoadScope;
import com.ixdaro.source.common.api.foundry.transform.IFieldCalculator;
import com.ixdaro.source.common.internal.foundry.transform.AFieldCalculatorAdapter;

import java.util.Optional;
import java.util.OptionalLong;

/**
 * Adapter wrapping an {@link IFieldCalculator} to be used as an {@link IColumnCalculator} where a
 * {@link IFieldCalculator.IFieldContext} is built from the data load scope.
 */
public final class JdbcFieldCalculatorAdapter<ContextT>
    extends AFieldCalculatorAdapter<ContextT> {

  /**
   * Constructor.
   *
   * @param fieldCalculator The {@link IFieldCalculator} to wrap.
   * @param scope The {@link IDataLoadScope} set when performing this data source operation.
   */
  public JdbcFieldCalculatorAdapter(
      final IFieldCalculator fieldCalculator, final IDataLoadScope scope) {
    super(fieldCalculator, scope);
  }

  @Override
  protected IFieldCalculator.IFieldContext createContext(
      final IColumnCalculator.IColumnCalculationContext<ContextT> context) {
    // A new context is built for every row. It ignores the row context and carries only the data
    // load scope.
    return new JdbcFieldContext(this.scope);
  }

  /** {@link IFieldCalculator.IFieldContext} for JDBC topics. */
  private record JdbcFieldContext(IDataLoadScope scope) implements IFieldCalculator.IFieldContext {

    /**
     * Every JDBC row reports no file, so field calculators that need file information get an empty
     * Optional here.
     */
    @Override
    public Optional<String> getCurrentFile() {
      // Not handled for now
      return Optional.empty();
    }

    /**
     * Likewise, there is never a line number, because rows come from a query rather than from a
     * file.
     */
    @Override
    public OptionalLong getCurrentLineInFile() {
      // Not handled for now
      return OptionalLong.empty();
    }

    @Override
    public IDataLoadScope getScope() {
      return scope;
    }
  }
}
