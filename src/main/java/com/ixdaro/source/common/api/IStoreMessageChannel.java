package com.ixdaro.source.common.api;

/**
 * A {@link IMessageChannel channel} publishing its records into a store.
 *
 * @param <I> the identifier type of the messages
 * @param <O> the type of the records
 */
public interface IStoreMessageChannel<I, O> extends IMessageChannel<I, O> {

	/** Publishes the tuples of the messages through the given publisher instead of adding them to the store. */
	IStoreMessageChannel<I, O> withPublisher(ITuplePublisher<I> publisher);
}
