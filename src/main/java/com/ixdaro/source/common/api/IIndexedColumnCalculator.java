package com.ixdaro.source.common.api;

/** A column calculator reading its value at a position of the source record. */
public interface IIndexedColumnCalculator {

	/** The position read in the source record, negative until it is set. */
	int getSourcePosition();

	/**
	 * A negative value marks the position as not known.
	 */
	void setSourcePosition(int sourcePosition);
}
