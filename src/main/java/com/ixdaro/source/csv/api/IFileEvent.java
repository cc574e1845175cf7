package com.ixdaro.source.csv.api;

import java.util.Collection;

/**
 * Changes of the resources of a {@link ICsvTopic}: each collection is {@code null} when there is no
 * change of that kind.
 *
 * @param <I> the type of identifier of the resources
 */
public interface IFileEvent<I> {

	/** The topic of the resources. */
	ICsvTopic<I> getTopic();

	/** Providers of the created resources. */
	Collection<ICsvDataProvider<I>> getCreated();

	/** Providers of the modified resources. */
	Collection<ICsvDataProvider<I>> getModified();

	/** Providers of the deleted resources. */
	Collection<ICsvDataProvider<I>> getDeleted();
}
