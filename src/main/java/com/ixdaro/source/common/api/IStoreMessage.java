package com.ixdaro.source.common.api;

/**
 * A {@link IMessage message} whose records are published into a store.
 *
 * @param <I> the identifier type of the message
 * @param <O> the type of the records
 */
public interface IStoreMessage<I, O> extends IMessage<I, O> {
}
