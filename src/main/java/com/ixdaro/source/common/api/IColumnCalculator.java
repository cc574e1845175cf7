package com.ixdaro.source.common.api;

/**
 * Computes the value of one column from a record of a source.
 *
 * @param <C> the type of the records
 */
public interface IColumnCalculator<C> {

	/** The name of the computed column. */
	String getColumnName();

	/** Computes the value of the column for the record of the context. */
	Object compute(IColumnCalculationContext<C> context);

	/**
	 * What a calculator computes from.
	 *
	 * @param <C> the type of the records
	 */
	interface IColumnCalculationContext<C> {

		/** The record being translated. */
		C getContext();
	}
}
