package com.ixdaro.source.common.api.report;

/**
 * Notified of the lifecycle of the messages of a channel.
 *
 * @param <I> the identifier type of the messages
 */
public interface IMessageHandler<I> {

	/**
	 * Each callback gets the identifier of the message concerned.
	 */
	void onMessageStarted(I messageName);

	void onMessagePublished(I messageName, IPublicationInfo info);

	void onError(I messageName, Throwable error);
}
