package com.ixdaro.source.csv.api;

/**
 * Listener of the events of a {@link ICsvTopic}.
 *
 * @param <I> the type of identifier of the resources
 */
public interface IFileListener<I> {

	/** Called with each event of the topic. */
	void onEvent(ICsvTopic<I> topic, IFileEvent<I> event);
}
