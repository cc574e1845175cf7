package com.ixdaro.source.common.api.impl;

import com.ixdaro.source.common.api.IColumnCalculator;
import com.ixdaro.source.common.api.ITranslator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A translator computing its output with column calculators.
 *
 * @param <I> the type of the input records
 * @param <O> the type of the output
 * @param <C> the type of the context given to the column calculators
 */
public abstract class ATranslatorWithColumnCalculators<I, O, C> implements ITranslator<I, O, C> {

	/** The calculators, in column order. */
	protected final IColumnCalculator<C>[] columnCalculators;

	/** The position of each column, by name. */
	protected final Map<String, Integer> columnIndex = new HashMap<>();

	/** The calculation context of each translating thread. */
	protected final ThreadLocal<ColumnCalculationContext<C>> calculationContext;

	/** Constructor of a translator without column. */
	protected ATranslatorWithColumnCalculators() {
		this(List.of());
	}

	/** @param columnCalculators the calculators, in column order */
	@SuppressWarnings("unchecked")
	protected ATranslatorWithColumnCalculators(final List<IColumnCalculator<C>> columnCalculators) {
		// A calculator's position in the list becomes its column position.
		this.columnCalculators = columnCalculators.toArray(IColumnCalculator[]::new);
		for (int i = 0; i < this.columnCalculators.length; i++) {
			// With duplicate column names, the index keeps the position of the last one.
			this.columnIndex.put(this.columnCalculators[i].getColumnName(), i);
		}
		// Each thread gets its own context, created on first use, so concurrent translations share
		// no context. All contexts share the array and the index, which are never changed after
		// this point.
		this.calculationContext =
				ThreadLocal.withInitial(() -> new ColumnCalculationContext<>(this.columnCalculators, this.columnIndex));
	}
}
