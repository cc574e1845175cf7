package com.ixdaro.source.jdbc.api;

import com.ixdaro.database.datastore.api.IDatastore;
import com.ixdaro.source.common.api.IColumnCalculator;
import com.ixdaro.source.common.api.ITranslator;
import com.ixdaro.source.common.api.impl.AStoreMessageChannelFactory;
import com.ixdaro.source.jdbc.api.impl.JdbcArrayRowsDefaultColumnCalculator;
import com.ixdaro.source.jdbc.internal.translator.JdbcTuplizer;

import java.util.List;

/**
 * Implementation of a message channel factory for an array JDBC source that uses column calculators
 * to generate message values.
 *
 * @see ArrayJdbcMessageChannelFactory
 * @see JdbcMessageChannelFactory
 * @see IColumnCalculator
 */
public final class ArrayJdbcWithCalculatorsMessageChannelFactory
		extends AJdbcMessageChannelFactory<Object[]> {
	/**
	 * Constructor.
	 *
	 * @param source {@link #source}
	 * @param datastore target datastore
	 */
	public ArrayJdbcWithCalculatorsMessageChannelFactory(
			final IJdbcSource<Object[]> source, final IDatastore datastore) {
		super(source, datastore);
	}

	/**
	 * Unlike ArrayJdbcMessageChannelFactory, this class keeps calculator-based translation, so
	 * array rows go through JdbcTuplizer.
	 */
	protected ITranslator<Object[], Object[], Object[]> createTranslator(
			List<IColumnCalculator<Object[]>> columnCalculators) {
		return new JdbcTuplizer<>(columnCalculators);
	}

	/**
	 * Skipping validation means neither type compatibility nor missing store fields are checked or
	 * reported.
	 */
	@Override
	protected void validate(String jdbcTableName, String storeScopeName) {
		// No validation
	}

	protected IColumnCalculator<Object[]> getDefaultColumnCalculator(
			AStoreMessageChannelFactory.TopicStore topicStore, String fieldName, int fieldIndex) {
		return new JdbcArrayRowsDefaultColumnCalculator(fieldName, fieldIndex);
	}
}
