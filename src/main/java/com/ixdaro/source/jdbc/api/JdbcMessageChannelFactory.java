/*
 * Builds translators for ResultSetRow rows and checks column types before any is handed out. The
 * inherited getTranslator runs validate first, comparing the query's column types with the target
 * store's field types; the translator is a JdbcTuplizer over column calculators, with
 * JdbcDefaultColumnCalculator reading each field by name and index.
 */
package com.ixdaro.source.jdbc.api;

import com.ixdaro.database.datastore.api.IDatastore;
import com.ixdaro.source.common.api.IColumnCalculator;
import com.ixdaro.source.common.api.ITranslator;
import com.ixdaro.source.common.api.impl.AStoreMessageChannelFactory;
import com.ixdaro.source.jdbc.api.impl.JdbcDefaultColumnCalculator;
import com.ixdaro.source.jdbc.api.impl.ResultSetRow;
import com.ixdaro.source.jdbc.internal.translator.JdbcTuplizer;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * Implementation of a message channel factory for a JDBC source.
 *
 * @see ArrayJdbcMessageChannelFactory
 * @see ArrayJdbcWithCalculatorsMessageChannelFactory
 */
public final class JdbcMessageChannelFactory
		extends AJdbcMessageChannelFactory<ResultSetRow> {

	public JdbcMessageChannelFactory(
			final IJdbcSource<ResultSetRow> source, final IDatastore datastore) {
		super(source, datastore);
	}

	protected ITranslator<ResultSetRow, Object[], ResultSetRow>
			createTranslator(List<IColumnCalculator<ResultSetRow>> columnCalculators) {
		return new JdbcTuplizer<>(columnCalculators);
	}

	@Override
	protected void validate(final String jdbcTableName, final String storeScopeName) {
		// Keys are uppercased; a type set through setOverridingType wins, otherwise
		// convertJdbcType applies and throws on an unmapped JDBC type.
		final LinkedHashMap<String, Integer> sourceFields = jdbcFields(jdbcTableName);
		final LinkedHashMap<String, Integer> storeFields =
				storeFields(getTransactionalWriter().getSchemaDescription().getTable(storeScopeName));
		// A store field with no source column only logs a warning; a type mismatch throws, as with
		// an INTEGER column (int) against a double store field.
		validate(sourceFields, storeFields, jdbcTableName, storeScopeName);
	}

	protected IColumnCalculator<ResultSetRow> getDefaultColumnCalculator(
			AStoreMessageChannelFactory.TopicStore topicStore, String fieldName, int fieldIndex) {
		return new JdbcDefaultColumnCalculator(fieldName, fieldIndex);
	}
}
