package com.ixdaro.source.common.api.impl;

import com.ixdaro.source.common.api.IColumnCalculator;
import com.ixdaro.source.common.api.IIndexedColumnCalculator;

/**
 * Calculator of a column read at a position of the source record.
 *
 * @param <C> the type of the records
 */
public abstract class AIndexedColumnCalculator<C> implements IColumnCalculator<C>, IIndexedColumnCalculator {

	/** The name of the column. */
	protected final String columnName;

	/** The position read in the source record, negative until it is known. */
	protected int sourcePosition;

	/**
	 * @param columnName The name of the column
	 * @param sourcePosition The position read in the source record, negative if not known yet
	 */
	protected AIndexedColumnCalculator(final String columnName, final int sourcePosition) {
		this.columnName = columnName;
		// A negative position stays unknown until setSourcePosition is called.
		this.sourcePosition = sourcePosition;
	}

	@Override
	public String getColumnName() {
		return this.columnName;
	}

	@Override
	public int getSourcePosition() {
		return this.sourcePosition;
	}

	@Override
	public void setSourcePosition(final int sourcePosition) {
		// This field is neither volatile nor guarded by a lock. Set it before the calculator is
		// shared with translating threads, or they may not see the new value.
		this.sourcePosition = sourcePosition;
	}
}
