package com.ixdaro.source.common.api;

/**
 * A part of a {@link IMessage message}.
 *
 * @param <O> the type of the records
 */
public interface IMessageChunk<O> {

	/**
	 * Adds a record to the chunk.
	 *
	 * @return whether the record was added
	 */
	boolean append(O record);
}
