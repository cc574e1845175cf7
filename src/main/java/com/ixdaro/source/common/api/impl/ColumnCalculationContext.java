package com.ixdaro.source.common.api.impl;

import com.ixdaro.source.common.api.IColumnCalculator;

import java.util.Arrays;
import java.util.Map;

/**
 * Context computing the columns of a record into a tuple, each column once.
 *
 * @param <C> the type of the records
 */
public class ColumnCalculationContext<C> implements IColumnCalculator.IColumnCalculationContext<C> {

	/**
	 * One calculator per column, in the order of the tuple: calculator i fills tuple[i].
	 */
	private final IColumnCalculator<C>[] calculators;

	private final Map<String, Integer> columnIndex;

	/** Whether each column of the current tuple is computed. */
	private final boolean[] computed;

	private C context;

	private Object[] tuple;

	/**
	 * @param calculators the calculators, in column order
	 * @param columnIndex the position of each column, by name
	 */
	public ColumnCalculationContext(final IColumnCalculator<C>[] calculators, final Map<String, Integer> columnIndex) {
		this.calculators = calculators;
		this.columnIndex = columnIndex;
		this.computed = new boolean[calculators.length];
	}

	@Override
	public C getContext() {
		return this.context;
	}

	/** Sets the record to compute and the tuple receiving its columns. */
	public void set(final C context, final Object[] tuple) {
		this.context = context;
		this.tuple = tuple;
	}

	/** Forgets the computed columns. */
	public void clean() {
		Arrays.fill(this.computed, false);
	}

	/** @return the value of a column of the current record, computed on first access */
	public Object getValue(final String column) {
		// An unknown column name has no index, so unboxing the null index throws a
		// NullPointerException.
		return getValue(this.columnIndex.get(column));
	}

	/** Computes all the columns of the record into the tuple. */
	public void processTuple(final C input, final Object[] tuple) {
		set(input, tuple);
		// Without resetting the flags, columns already computed for the previous record would be
		// skipped, leaving their slots of the new tuple unset.
		clean();
		for (int i = 0; i < this.calculators.length; i++) {
			getValue(i);
		}
	}

	/**
	 * A calculator may ask this context for another column, so columns can be computed in any
	 * order; each one is still computed once per record.
	 */
	private Object getValue(final int index) {
		if (!this.computed[index]) {
			this.tuple[index] = this.calculators[index].compute(this);
			this.computed[index] = true;
		}
		return this.tuple[index];
	}
}
