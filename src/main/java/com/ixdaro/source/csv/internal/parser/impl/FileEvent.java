package com.ixdaro.source.csv.internal.parser.impl;

import com.ixdaro.source.csv.api.ICsvDataProvider;
import com.ixdaro.source.csv.api.ICsvTopic;
import com.ixdaro.source.csv.api.IFileEvent;

import java.util.Collection;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

/**
 * Changes of the resources of a topic.
 *
 * @param <I> the type of identifier of the resources
 */
@Getter
@RequiredArgsConstructor
@ToString
public class FileEvent<I> implements IFileEvent<I> {

	/** The topic of the resources. */
	@ToString.Exclude
	private final ICsvTopic<I> topic;

	/** Providers of the created resources, {@code null} if none. */
	private final Collection<ICsvDataProvider<I>> created;

	/** Providers of the modified resources, {@code null} if none. */
	private final Collection<ICsvDataProvider<I>> modified;

	/** Providers of the deleted resources, {@code null} if none. */
	private final Collection<ICsvDataProvider<I>> deleted;
}
