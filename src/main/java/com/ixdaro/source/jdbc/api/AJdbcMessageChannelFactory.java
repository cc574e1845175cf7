package com.ixdaro.source.jdbc.api;

import com.ixdaro.database.datastore.api.IDatastore;
import com.ixdaro.database.datastore.api.description.IStoreDescription;
import com.ixdaro.source.common.api.IColumnCalculator;
import com.ixdaro.source.common.api.ITranslator;
import com.ixdaro.source.common.api.SourceLoggerConstants;
import com.ixdaro.source.common.api.impl.AColumnarMessageChannelFactory;
import com.ixdaro.source.common.api.impl.AStoreMessageChannelFactory;
import com.ixdaro.source.jdbc.internal.translator.JdbcTuplizer;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.features.FeatureFlagUtils;
import com.ixdaro.tech.core.internal.trove.impl.QObjectIntMap;
import com.ixdaro.tech.logging.common.internal.LoggerSwitcher;

import gnu.trove.map.TObjectIntMap;
import gnu.trove.map.hash.TObjectIntHashMap;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract base class to create a {@link IMessageChannel message channel} from a JDBC source.
 *
 * @param <T> type of a row in the table
 *
 * @see JdbcMessageChannelFactory
 * @see ArrayJdbcMessageChannelFactory
 */
public abstract class AJdbcMessageChannelFactory<T>
		extends AColumnarMessageChannelFactory<String, T> {
	/** Class Logger */
	private static final Logger OLD_LOGGER =
			LoggerFactory.getLogger(AStoreMessageChannelFactory.class);

	/** Map of JDBC types to override. */
	protected Map<String, Map<String, Integer>> overridingJdbcTypes = new HashMap<>();

	/**
	 * Constructor.
	 *
	 * @param source {@link #source}
	 * @param datastore target datastore
	 */
	protected AJdbcMessageChannelFactory(final IJdbcSource<T> source, final IDatastore datastore) {
		super(source, datastore);
	}

	/**
	 * Validation runs on every call, before the parent builds or returns the translator. A mapping
	 * with incompatible types therefore throws from this call, and no translator is returned.
	 */
	@Override
	public ITranslator<T, Object[], T> getTranslator(String jdbcTableName, String storeScopeName) {
		// Validate the mapping before getting the translator
		validate(jdbcTableName, storeScopeName);
		return super.getTranslator(jdbcTableName, storeScopeName);
	}

	@Override
	protected ITranslator<T, Object[], T> buildTranslator(TopicStore topicStore) {
		// When the FOUNDRY feature is disabled, the parent's translator is used. Otherwise a
		// JdbcTuplizer is built from the topic's column calculators and the field list of the
		// target store.
		if (FeatureFlagUtils.Features.FOUNDRY.isDisabled()) {
			return super.buildTranslator(topicStore);
		}
		return new JdbcTuplizer<>(
				createColumnCalculators(topicStore),
				getSchemaDescription().getTable(topicStore.getStore()).getFields());
	}

	/**
	 * Perform some validation before creating the message channel.
	 *
	 * <p>For instance: check that store fields and JDBC fields are compatible or that some specific
	 * fields are present.
	 *
	 * @param jdbcTableName name of the topic.
	 * @param storeScopeName scope of the store in the target application.
	 *
	 * @throws IxdaRoRuntimeException if validation fails.
	 */
	protected abstract void validate(String jdbcTableName, String storeScopeName);

	/**
	 * Validate that we can map the JDBC sources to the store.
	 *
	 * @param jdbcFields map of {field name}->{JDBC type} for the JDBC source.
	 * @param storeFields map of {field name}->{JDBC type} for the datastore.
	 * @param jdbcTableName name of the topic.
	 * @param storeScopeName scope of the store in the target application.
	 *
	 * @throws IxdaRoRuntimeException if validation fails.
	 */
	protected void validate(
			LinkedHashMap<String, Integer> jdbcFields,
			LinkedHashMap<String, Integer> storeFields,
			String jdbcTableName,
			String storeScopeName)
			throws IxdaRoRuntimeException {
		// Reverse loop, check only the fields that we copy.
		storeFields.forEach(
				(storeFieldName, storeType) ->
						validateType(
								jdbcFields.get(storeFieldName.toUpperCase()),
								jdbcTableName,
								storeScopeName,
								storeFieldName,
								storeType));
	}

	/**
	 * A store field with no JDBC column only logs a warning. An array source column only needs an
	 * array store field. Any other column must have exactly the same content type as the store
	 * field.
	 */
	private void validateType(
			Integer jdbcType,
			String jdbcTableName,
			String storeScopeName,
			String storeFieldName,
			Integer storeType) {
		// The store field has no matching column in the JDBC source
		if (jdbcType == null) {
			warnFieldNotFound(jdbcTableName, storeScopeName, storeFieldName);
			return;
		}
		// Only whether both sides are arrays is checked; the content types of the two arrays are
		// not compared.
		if (Types.isArray(jdbcType)) {
			if (!Types.isArray(storeType)) {
				throw new IxdaRoRuntimeException(
						"Expected an array type, but got " + Types.toString(storeType));
			}
			return;
		}
		// non-array case :
		final int jdbcContentType = Types.getContentType(jdbcType);
		final int storeContentType = Types.getContentType(storeType);
		if (jdbcContentType != storeContentType) {
			throw new IxdaRoRuntimeException(
					"Type incompatible for field "
							+ storeFieldName
							+ " between the source "
							+ Types.toString(jdbcType)
							+ "(int value "
							+ jdbcType
							+ ") and the record format "
							+ Types.toString(storeType)
							+ " (int value "
							+ storeType
							+ ").");
		}
	}

	/**
	 * The early return on a disabled warn level skips the scan of the calculators. A field
	 * produced by one of the topic's calculators is not reported as missing.
	 */
	private void warnFieldNotFound(
			String jdbcTableName, String storeScopeName, String storeFieldName) {
		final var logger =
				LoggerSwitcher.select(SourceLoggerConstants.JDBC_LOGGER, List.of(OLD_LOGGER));
		if (!logger.isWarnEnabled()) {
			return;
		}
		final List<IColumnCalculator<T>> overridingColumns =
				calculatedColumns.get(new TopicStore(jdbcTableName, storeScopeName));
		if (overridingColumns != null) {
			for (final IColumnCalculator<T> cc : overridingColumns) {
				// check it is not a field name overridden by a calculator
				if (cc.getColumnName().equals(storeFieldName)) {
					return;
				}
			}
		}
		logger.atWarn().log(() -> "Field " + storeFieldName + " has not been found in the source");
	}

	/**
	 * Returns a map of position of all columns based on what is defined in the source mapping.
	 *
	 * <p>The columns names are always uppercase
	 *
	 * @param topicStore store topic couple
	 * @return map of position of all columns based on what is defined in the source mapping.
	 */
	protected TObjectIntMap<String> getSourceColumnMapping(TopicStore topicStore) {
		// The mapping is built once per TopicStore and then reused from sourceColumnsMap.
		TObjectIntMap<String> map = sourceColumnsMap.get(topicStore);
		if (map == null) {
			// We make sure that the column names are always uppercase
			final TObjectIntMap<String> mapping =
					QObjectIntMap.intStringMaptoTObjectIntMap(
							((IJdbcSource<T>) source).getColumnsMapping(topicStore.getTopic()), -1);
			// The load factor is 0.5 and the no-entry value is -1, so looking up an unknown column
			// gives -1 and never a valid position such as 0.
			map = new TObjectIntHashMap<>(mapping.size(), 0.5f, -1);
			for (final String entry : mapping.keySet()) {
				int index = mapping.get(entry);
				// If two source names differ only in case, the entry iterated last wins.
				map.put(entry.toUpperCase(), index);
			}
			sourceColumnsMap.put(topicStore, map);
		}
		return map;
	}

	/**
	 * Provides a canonical format for a column name.
	 *
	 * @param columnName name of the column to format
	 * @return the name of the column in the canonical format
	 */
	protected String formatColumnName(final String columnName) {
		// Source and store mapping not case sensitive by default
		return columnName.toUpperCase();
	}

	/**
	 * Create the map {field name} -> {JDBC type} from the current JDBC source.
	 *
	 * @param jdbcTableName name of the table/topic to map.
	 * @return the map for the given JDBC source.
	 */
	protected LinkedHashMap<String, Integer> jdbcFields(String jdbcTableName) {
		// Names are uppercased here because validate looks up each store field by its uppercased
		// name.
		final LinkedHashMap<String, Integer> result = new LinkedHashMap<>();
		JdbcTypesMetaData jdbcMetadata = ((IJdbcSource<T>) source).getTypesMetaData(jdbcTableName);
		Map<String, Integer> jdbcOverrides = null;
		if (!overridingJdbcTypes.isEmpty()) {
			jdbcOverrides = overridingJdbcTypes.get(jdbcTableName);
		}
		for (final Map.Entry<String, Integer> jdbcEntry : jdbcMetadata.metaData().entrySet()) {
			final String name = jdbcEntry.getKey().toUpperCase();
			final Integer jdbcType = jdbcEntry.getValue();
			int type;
			// An override bypasses convertJdbcType, so a column of a JDBC type it rejects can
			// still be mapped. Override column keys are uppercased in setOverridingType to match
			// the name used here.
			if (jdbcOverrides != null && jdbcOverrides.get(name) != null) {
				type = jdbcOverrides.get(name);
			} else {
				type = convertJdbcType(jdbcType);
			}
			result.put(name, type);
		}
		return result;
	}

	/**
	 * Create the map {field name} -> {store field type} from a store description.
	 *
	 * @param storeDescription description of the store to copy to.
	 * @return the map for this store description.
	 */
	protected LinkedHashMap<String, Integer> storeFields(IStoreDescription storeDescription) {
		// Keys keep the store's own case. The undictionarized type is used so that
		// dictionarization does not affect the comparison with JDBC types.
		final LinkedHashMap<String, Integer> result = new LinkedHashMap<>();
		storeDescription
				.getFields()
				.forEach(
						f ->
								result.put(
										f.getName(),
										f.getType().getUndictionarizedDataType()));
		return result;
	}

	/**
	 * Overrides the JDBC content type of a specific JDBC column.
	 *
	 * @param jdbcTableName name of the table in JDBC.
	 * @param jdbcColumn name of the column in the JDBC table.
	 * @param jdbcContentType new content type of the column.
	 */
	public void setOverridingContentType(
			String jdbcTableName, String jdbcColumn, int jdbcContentType) {
		// The flag arguments are fixed, so callers only choose the content type of the resulting
		// type.
		setOverridingType(
				jdbcTableName,
				jdbcColumn,
				Types.createType(jdbcContentType, false, true, true, false, false));
	}

	/**
	 * Defines the JDBC type to override for a specific column.
	 *
	 * @param jdbcTableName name of the table in JDBC
	 * @param jdbcColumn name of the column to override in the JDBC table
	 * @param jdbcType new JDBC type of the column
	 */
	public void setOverridingType(String jdbcTableName, String jdbcColumn, int jdbcType) {
		// The table name key is case-sensitive and the column key is uppercased. A later call for
		// the same column replaces the earlier type.
		Map<String, Integer> map = overridingJdbcTypes.get(jdbcTableName);
		if (map == null) {
			map = new HashMap<>();
		}
		map.put(jdbcColumn.toUpperCase(), jdbcType);
		overridingJdbcTypes.put(jdbcTableName, map);
	}

	/**
	 * Convert a JDBC type integer into one of the types defined in {@link Types}.
	 *
	 * @param jdbcType JDBC type to convert.
	 * @return {@link Types type} corresponding to the input type.
	 */
	protected int convertJdbcType(Integer jdbcType) {
		int result;
		// Any JDBC type not listed here throws. TINYINT and SMALLINT widen to int, FLOAT, DECIMAL
		// and NUMERIC become double, and REAL becomes float. Temporal, binary, LOB and structured
		// types all become TYPE_OBJECT.
		switch (jdbcType) {
			case java.sql.Types.VARCHAR:
			case java.sql.Types.LONGVARCHAR:
			case java.sql.Types.NVARCHAR:
			case java.sql.Types.CHAR:
			case java.sql.Types.LONGNVARCHAR:
			case java.sql.Types.NCHAR:
				result = Types.TYPE_STRING_NULLABLE;
				break;
			case java.sql.Types.BOOLEAN:
			case java.sql.Types.BIT:
				result = Types.TYPE_BOOLEAN;
				break;
			case java.sql.Types.BIGINT:
				result = Types.TYPE_LONG_NULLABLE;
				break;
			case java.sql.Types.TINYINT:
			case java.sql.Types.INTEGER:
			case java.sql.Types.SMALLINT:
				result = Types.TYPE_INT_NULLABLE;
				break;
			case java.sql.Types.DOUBLE:
			case java.sql.Types.FLOAT:
			case java.sql.Types.DECIMAL:
			case java.sql.Types.NUMERIC:
				result = Types.TYPE_DOUBLE_NULLABLE;
				break;
			case java.sql.Types.REAL:
				result = Types.TYPE_FLOAT_NULLABLE;
				break;
			case java.sql.Types.DATE:
				result = Types.TYPE_OBJECT;
				break;
			case java.sql.Types.TIME:
				result = Types.TYPE_OBJECT;
				break;
			case java.sql.Types.TIMESTAMP:
				result = Types.TYPE_OBJECT;
				break;
			case java.sql.Types.BINARY:
			case java.sql.Types.VARBINARY:
			case java.sql.Types.LONGVARBINARY:
			case java.sql.Types.BLOB:
				result = Types.TYPE_OBJECT;
				break;
			case java.sql.Types.ARRAY:
				result = Types.TYPE_OBJECT_ARRAY;
				break;
			case java.sql.Types.CLOB:
				result = Types.TYPE_OBJECT;
				break;
			case java.sql.Types.OTHER:
				result = Types.TYPE_OBJECT;
				break; // The JDBC specifies that returned as Java Object
			case java.sql.Types.STRUCT:
				result = Types.TYPE_OBJECT;
				break;
			case java.sql.Types.SQLXML:
			case java.sql.Types.JAVA_OBJECT:
				result = Types.TYPE_OBJECT;
				break;
			case java.sql.Types.ROWID:
				result = Types.TYPE_OBJECT;
				break;
			case java.sql.Types.DISTINCT:
				result = Types.TYPE_OBJECT;
				break;
			case java.sql.Types.NCLOB:
				result = Types.TYPE_OBJECT;
				break;
			case java.sql.Types.NULL:
			case java.sql.Types.DATALINK:
			case java.sql.Types.REF:
				result = Types.TYPE_OBJECT;
				break;

			default:
				throw new IxdaRoRuntimeException("JDBC type " + jdbcType + " cannot be converted.");
		}
		return result;
	}
}
