package com.ixdaro.source.csv.api;

import java.io.IOException;
import java.io.InputStream;

/**
 * Gives access to one CSV resource of an event.
 *
 * @param <I> the type of identifier of the resource
 */
public interface ICsvDataProvider<I> {

	/** Identifier of the resource. */
	I getIdentifier();

	/** What happened to the resource. */
	ACsvTopic.ResourceStatus getStatus();

	/** Opens a stream over the bytes of the resource. */
	InputStream getInputStream() throws IOException;
}
