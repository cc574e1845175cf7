package com.ixdaro.source.common.api.impl;

import com.ixdaro.database.datastore.api.IDatastore;
import com.ixdaro.database.datastore.api.description.IStoreDescription;
import com.ixdaro.database.internal.LoggerSwitcher;
import com.ixdaro.source.common.api.IColumnCalculator;
import com.ixdaro.source.common.api.IIndexedColumnCalculator;
import com.ixdaro.source.common.api.ISource;
import com.ixdaro.source.common.api.SourceLoggerConstants;
import com.ixdaro.tech.core.internal.trove.impl.QObjectIntMap;

import gnu.trove.map.TObjectIntMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An abstract implementation of {@link IStoreMessageChannelFactory} that allows to override default
 * behaviour of column calculation.
 *
 * @param <I> The identifier type of the published data
 * @param <O> The type of the published data
 */
public abstract class AColumnarMessageChannelFactory<I, O> extends AMessageChannelFactory<I, O> {

	/**
	 * Mapping of source column name to column position for each topic
	 */
	protected Map<AStoreMessageChannelFactory.TopicStore, TObjectIntMap<String>> sourceColumnsMap = new ConcurrentHashMap<>();

	/**
	 * Constructor.
	 *
	 * @param source    The data source to fetch the messages from
	 * @param datastore The {@link IDatastore} to publish to
	 */
	protected AColumnarMessageChannelFactory(final ISource<I, O> source, final IDatastore datastore) {
		super(source, datastore);
	}

	@Override
	protected Map<String, IColumnCalculator<O>> buildOverridingColumnCalculators(final AStoreMessageChannelFactory.TopicStore topicStore) {
		// A new mutable map on each call. buildColumnCalculators removes entries from the map it
		// is given, so the map returned here must not be shared. It is empty when no calculators
		// were registered for this topic and store.
		final Map<String, IColumnCalculator<O>> overridingColumnsMap = new HashMap<>();
		final List<IColumnCalculator<O>> overridingColumns = this.calculatedColumns.get(topicStore);
		final TObjectIntMap<String> sourceColumnsMapping = this.getSourceColumnMapping(topicStore);
		if (overridingColumns != null && !overridingColumns.isEmpty()) {
			for (final IColumnCalculator<O> overrideColumn : overridingColumns) {
				// The source position is resolved before the calculator is registered, so an
				// unknown column name fails with IllegalArgumentException before the map is
				// returned.
				this.setOverriddenColumnCalculatorIndex(sourceColumnsMapping, overrideColumn);
				overridingColumnsMap.put(overrideColumn.getColumnName(), overrideColumn);
			}
		}
		return overridingColumnsMap;
	}

	@Override
	protected List<IColumnCalculator<O>> buildColumnCalculators(final AStoreMessageChannelFactory.TopicStore topicStore,
			final Map<String, IColumnCalculator<O>> overridingColumns) {
		// Calculators follow the store's field order, so entry i computes field i. Overrides that
		// match no field are appended after them.
		final IStoreDescription storeDescription = getSchemaDescription().getTable(topicStore.getStore());
		final int columnCount = storeDescription.getFields().size();
		final List<IColumnCalculator<O>> columnCalculators = new ArrayList<>(columnCount);
		final TObjectIntMap<String> sourceColumns = this.getSourceColumnMapping(topicStore);
		for (final String columnName : storeDescription.getFieldNames()) {
			// Removing consumes the override. Whatever is left after the loop names no store field
			// and is appended last, in the map's iteration order.
			IColumnCalculator<O> createdColumn = overridingColumns.remove(columnName);
			if (createdColumn == null) {
				// Compute default calculation
				final int sourcePosition = sourceColumns.get(this.formatColumnName(columnName));
				// -1 is the missing-key value that both mappings built in this class are created
				// with.
				if (sourcePosition == -1) {
					// If the column is not in the source column mapping
					// do not guess the default calculator and leave the column empty.
					// If the column is mandatory, we won't be able to create a datastore entry.
					createdColumn = new EmptyCalculator<>(columnName);
				} else {
					createdColumn = this.getDefaultColumnCalculator(topicStore, columnName, sourcePosition);
				}
			}
			columnCalculators.add(createdColumn);
		}

		// Add remaining virtual columns
		columnCalculators.addAll(overridingColumns.values());
		return columnCalculators;
	}

	protected void setOverriddenColumnCalculatorIndex(
			final TObjectIntMap<String> sourceColumnsMapping, final IColumnCalculator<O> overrideColumn) {
		// Only indexed calculators with a negative position are resolved by name. A position that
		// is already set is kept as is.
		if (overrideColumn instanceof final IIndexedColumnCalculator indexedColumnCalculator) {
			if (indexedColumnCalculator.getSourcePosition() < 0) {
				// The name goes through formatColumnName before the lookup, so the mapping keys
				// must be in formatted form.
				final int sourcePosition = sourceColumnsMapping.get(this.formatColumnName(overrideColumn.getColumnName()));
				if (sourcePosition == -1) {
					throw new IllegalArgumentException("Cannot find '" + this.formatColumnName(overrideColumn.getColumnName())
							+ "' in the columns declared by the source: " + sourceColumnsMapping + ".");
				}
				indexedColumnCalculator.setSourcePosition(sourcePosition);
			}
		}
	}

	/**
	 * Indicates what default calculator to use for each column
	 *
	 * @param topicStore     The {@link AStoreMessageChannelFactory.TopicStore} to create the column for. It may be useful to determine the column's behavior.
	 * @param columnName     The name of the column of the datastore
	 * @param sourcePosition The position of the column in the message coming from the source
	 */
	protected abstract IColumnCalculator<O> getDefaultColumnCalculator(AStoreMessageChannelFactory.TopicStore topicStore, String columnName, int sourcePosition);

	protected abstract String formatColumnName(String columnName);

	/**
	 * @param topicStore The {@link AStoreMessageChannelFactory.TopicStore} to get the {@link TObjectIntMap} for
	 * @return The registered {@link TObjectIntMap} from column-names to column-index of the given {@code topic} and {@code store}
	 */
	protected TObjectIntMap<String> getSourceColumnMapping(final AStoreMessageChannelFactory.TopicStore topicStore) {
		// The fallback is not stored. Each call rebuilds it from the datastore and logs the
		// warning again.
		TObjectIntMap<String> mapping = this.sourceColumnsMap.get(topicStore);
		if (mapping == null) {
			LoggerSwitcher.warning(logger, SourceLoggerConstants.COMMON_LOGGER,
					() -> "No source column mapping has been defined for topic "
					+ topicStore.getTopic()
					+ ". Mapping will be guessed to be the same as what is declared in the datastore for store "
					+ topicStore.getStore());
			mapping = getDatastoreColumnMapping(topicStore.getStore());
		}
		return mapping;
	}

	/**
	 * Sets the mapping between the column name (upstream) and position (downstream) for the given {@code topic} and {@code store}.
	 *
	 * @param topic           The topic
	 * @param store           The store
	 * @param sourceColumnMap The mapping between the column name (upstream) and position (downstream)
	 */
	public void setSourceColumn(final String topic, final String store, final Map<String, Integer> sourceColumnMap) {
		// Replaces any mapping already held for this topic and store. Names absent from
		// sourceColumnMap look up as -1.
		this.sourceColumnsMap.put(new AStoreMessageChannelFactory.TopicStore(topic, store), QObjectIntMap.stringIntMaptoTObjectIntMap(sourceColumnMap, -1));
	}

	/**
	 * @param store The store the {@link TObjectIntMap} will be computed
	 * @return a {@link TObjectIntMap} where the value is the position of the column declared in the datastore for the given {@code store}
	 * and the key the column's name itself.
	 */
	protected TObjectIntMap<String> getDatastoreColumnMapping(final String store) {
		final List<String> fieldNames = this.datastore.getCurrentSchema().getTable(store).getFieldNames();
		// Example: fields id, price, qty give id=0, price=1, qty=2. Any other name looks up as -1.
		final TObjectIntMap<String> map = new QObjectIntMap(-1);
		for (int i = 0; i < fieldNames.size(); i++) {
			map.put(fieldNames.get(i), i);
		}
		return map;
	}

}
