package com.ixdaro.source.common.internal.foundry.transform;

import com.ixdaro.source.common.api.IColumnCalculator;
import com.ixdaro.source.common.api.foundry.operation.IDataLoadScope;
import com.ixdaro.source.common.api.foundry.transform.IFieldCalculator;

/**
 * Runs an {@link IFieldCalculator} as the {@link IColumnCalculator} of its field.
 *
 * @param <C> the type of the records
 */
public abstract class AFieldCalculatorAdapter<C> implements IColumnCalculator<C> {

	/** The adapted field calculator. */
	protected final IFieldCalculator fieldCalculator;

	/** The scope of the data load. */
	protected final IDataLoadScope scope;

	/**
	 * @param fieldCalculator The adapted field calculator
	 * @param scope The scope of the data load
	 */
	protected AFieldCalculatorAdapter(final IFieldCalculator fieldCalculator, final IDataLoadScope scope) {
		this.fieldCalculator = fieldCalculator;
		this.scope = scope;
	}

	@Override
	public String getColumnName() {
		// The column takes the name of the adapted field.
		return this.fieldCalculator.getFieldName();
	}

	@Override
	public Object compute(final IColumnCalculationContext<C> context) {
		// A new field context is built for each computation.
		return this.fieldCalculator.compute(createContext(context));
	}

	/** @return the field context of the record of the given column context */
	protected abstract IFieldCalculator.IFieldContext createContext(IColumnCalculationContext<C> context);
}
