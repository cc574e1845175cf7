/*
 * Builds translators for Object[] rows that copy values straight into store fields, with no type
 * or mapping checks. The translator is an IdentityTranslator keyed by each store field name in
 * uppercase, mapped to that field's position in the store table. validate does nothing, so the
 * inherited getTranslator goes straight on, and each hook tied to column calculators throws
 * UnsupportedOperationException instead.
 */
package com.ixdaro.source.jdbc.api;

import com.ixdaro.database.datastore.api.IDatastore;
import com.ixdaro.source.common.api.IColumnCalculator;
import com.ixdaro.source.common.api.ITranslator;
import com.ixdaro.source.common.api.impl.AStoreMessageChannelFactory;
import com.ixdaro.source.common.api.impl.IdentityTranslator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementation of a message channel factory for an array JDBC source that does nothing more than copying values.
 *
 * <p>There is no mapping control with this Factory.
 *
 * @see JdbcMessageChannelFactory
 * @see ArrayJdbcWithCalculatorsMessageChannelFactory
 */
public final class ArrayJdbcMessageChannelFactory
		extends AJdbcMessageChannelFactory<Object[]> {
	/**
	 * Constructor.
	 *
	 * @param source {@link #source}
	 * @param datastore target datastore
	 */
	public ArrayJdbcMessageChannelFactory(
			final IJdbcSource<Object[]> source, final IDatastore datastore) {
		super(source, datastore);
	}

	@Override
	protected ITranslator<Object[], Object[], Object[]> buildTranslator(
			AStoreMessageChannelFactory.TopicStore topicStore) {
		// The position in the store's field list becomes the value, so fields [id, price] give
		// {ID=0, PRICE=1}; uppercasing follows the same convention as formatColumnName.
		List<String> fields = getSchemaDescription().getTable(topicStore.getStore()).getFieldNames();
		Map<String, Integer> sourceFields = new HashMap<>();
		for (int i = 0; i < fields.size(); i++) {
			sourceFields.put(fields.get(i).toUpperCase(), i);
		}
		return new IdentityTranslator(sourceFields);
	}

	protected ITranslator<Object[], Object[], Object[]> createTranslator(
			List<IColumnCalculator<Object[]>> overridingColumns) {
		throw new UnsupportedOperationException(
				"This implementation does not support column calculators");
	}

	@Override
	protected List<IColumnCalculator<Object[]>> createColumnCalculators(
			AStoreMessageChannelFactory.TopicStore topicStore) {
		// Reached only if something asks for calculators; buildTranslator above never does, so the
		// inherited path that would call this is not taken.
		throw new UnsupportedOperationException(
				"This implementation does not support column calculators");
	}

	@Override
	protected void validate(String jdbcTableName, String storeScopeName) {
		// No validation
	}

	protected IColumnCalculator<Object[]> getDefaultColumnCalculator(
			AStoreMessageChannelFactory.TopicStore topicStore, String fieldName, int fieldIndex) {
		throw new UnsupportedOperationException(
				"This implementation does not support column calculators");
	}
}
