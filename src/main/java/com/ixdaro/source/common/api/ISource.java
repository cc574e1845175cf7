package com.ixdaro.source.common.api;

import java.util.Collection;
import java.util.Map;

/**
 * A source of data, fetched into {@link IMessageChannel message channels}.
 *
 * @param <I> the identifier type of the published messages
 * @param <O> the type of the published records
 */
public interface ISource<I, O> {

	/**
	 * Fetches the data of the topic of each channel into that channel.
	 *
	 * @param channels the channels to fill
	 * @return the parsing reports by topic, empty when the source keeps none
	 */
	Map<String, ? extends ITopicParsingReport> fetch(Collection<? extends IMessageChannel<I, O>> channels);
}
