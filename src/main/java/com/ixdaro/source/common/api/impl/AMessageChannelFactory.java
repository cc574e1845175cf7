package com.ixdaro.source.common.api.impl;

import com.ixdaro.database.datastore.api.IDatastore;
import com.ixdaro.source.common.api.IColumnCalculator;
import com.ixdaro.source.common.api.ISource;
import com.ixdaro.source.common.api.ITranslator;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * A {@link AStoreMessageChannelFactory} translating the records of a {@link ISource} with column
 * calculators, one per store field, that may be overridden per topic and store.
 *
 * @param <I> The identifier type of the published data
 * @param <O> The type of the published data
 */
public abstract class AMessageChannelFactory<I, O> extends AStoreMessageChannelFactory<I, O> {

	/** The source of the records. */
	protected final ISource<I, O> source;

	/** Logger of the factory. */
	protected final Logger logger = Logger.getLogger(getClass().getName());

	/** The column calculators overriding the default ones, by topic and store. */
	protected final Map<TopicStore, List<IColumnCalculator<O>>> calculatedColumns = new ConcurrentHashMap<>();

	/**
	 * Constructor.
	 *
	 * @param source The data source to fetch the messages from
	 * @param datastore The {@link IDatastore} to publish to
	 */
	protected AMessageChannelFactory(final ISource<I, O> source, final IDatastore datastore) {
		super(datastore);
		this.source = source;
	}

	/**
	 * Sets the calculators of the given columns, overriding their default calculation.
	 *
	 * @param topic The topic
	 * @param store The store
	 * @param columnCalculators The calculators, each of the column of its name
	 */
	public void setCalculatedColumns(final String topic, final String store, final List<IColumnCalculator<O>> columnCalculators) {
		// Replaces any list set earlier for the same topic and store, since TopicStore instances
		// are equal by value. Only translators built after this call see the change.
		this.calculatedColumns.put(new TopicStore(topic, store), columnCalculators);
	}

	@Override
	public ITranslator<O, Object[], O> getTranslator(final String topic, final String store) {
		// A new translator is built at each call, with no caching. Channels created earlier keep
		// the calculators they were built with.
		return buildTranslator(new TopicStore(topic, store));
	}

	/**
	 * @param topicStore The topic and store to translate between
	 * @return the translator of the records of the topic into tuples of the store
	 */
	protected ITranslator<O, Object[], O> buildTranslator(final TopicStore topicStore) {
		// The steps run in order: overriding calculators by column name, then the full list built
		// with them, then the translator over that list.
		return createTranslator(createColumnCalculators(topicStore));
	}

	/**
	 * @param topicStore The topic and store to translate between
	 * @return the calculators of the columns of the tuples
	 */
	protected List<IColumnCalculator<O>> createColumnCalculators(final TopicStore topicStore) {
		// Overrides are resolved first, because the full list is built from them.
		return buildColumnCalculators(topicStore, buildOverridingColumnCalculators(topicStore));
	}

	/**
	 * @param topicStore The topic and store to translate between
	 * @return the calculators set by {@link #setCalculatedColumns}, by column name
	 */
	protected abstract Map<String, IColumnCalculator<O>> buildOverridingColumnCalculators(TopicStore topicStore);

	/**
	 * @param topicStore The topic and store to translate between
	 * @param overridingColumns The calculators overriding the default ones, by column name
	 * @return the calculators of the columns of the tuples
	 */
	protected abstract List<IColumnCalculator<O>> buildColumnCalculators(
			TopicStore topicStore, Map<String, IColumnCalculator<O>> overridingColumns);

	/**
	 * @param columnCalculators The calculators of the columns of the tuples
	 * @return the translator computing the tuples with these calculators
	 */
	protected abstract ITranslator<O, Object[], O> createTranslator(List<IColumnCalculator<O>> columnCalculators);
}
