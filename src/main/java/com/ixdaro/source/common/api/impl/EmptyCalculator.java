package com.ixdaro.source.common.api.impl;

import com.ixdaro.source.common.api.IColumnCalculator;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Calculator of a column the source does not have: its value is {@code null}.
 *
 * @param <C> the type of the records
 */
@Getter
@RequiredArgsConstructor
public class EmptyCalculator<C> implements IColumnCalculator<C> {

	/** The name of the column. */
	private final String columnName;

	@Override
	public Object compute(final IColumnCalculationContext<C> context) {
		// Always null, whatever the record; the context is never read.
		return null;
	}
}
