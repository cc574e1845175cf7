package com.ixdaro.source.common.api;

import com.ixdaro.source.common.api.report.IMessageHandler;

/**
 * Channel receiving the messages of one topic of a {@link ISource source}.
 *
 * @param <I> the identifier type of the messages
 * @param <O> the type of the records
 */
public interface IMessageChannel<I, O> {

	/** The topic of the channel. */
	String getTopic();

	/** Creates a message to fill with records. */
	IMessage<I, O> newMessage(I messageId);

	/** Publishes the chunks of the message that were not published yet. */
	void send(IMessage<I, O> message);

	/** Sets the handler notified of the lifecycle of the messages of this channel. */
	IMessageChannel<I, O> withMessageHandler(IMessageHandler<I> messageHandler);
}
