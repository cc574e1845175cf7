package com.ixdaro.source.common.api;

import java.util.Collection;
import java.util.List;

/**
 * Publishes the tuples of a message into stores.
 *
 * @param <I> the identifier type of the messages
 */
public interface ITuplePublisher<I> {

	/** Publishes tuples (in store field order) of a message. */
	void publish(IStoreMessage<? extends I, ?> message, List<Object[]> tuples);

	/** The stores this publisher writes into. */
	Collection<String> getTargetStores();
}
