package com.ixdaro.source.csv.api;

import com.ixdaro.source.common.api.IListenerKey;

/**
 * Topic of CSV resources sharing one parser configuration.
 *
 * @param <I> the type of identifier of the resources
 */
public interface ICsvTopic<I> extends AutoCloseable {

	/** Name of the topic. */
	String getName();

	/** Configuration of the parsing of the topic's resources. */
	ICsvParserConfiguration getParserConfiguration();

	/** Registers a listener notified of the events of the topic. */
	IListenerKey listen(IFileListener<I> listener);

	/** Stops the topic and forgets its listeners and committed resources. */
	void reset();

	/** Returns the event of the pending changes, or {@code null} if there is none. */
	IFileEvent<I> poll();
}
