/*
 * Loads Parquet files into one store. The first call to init discovers the schema by visiting the
 * initial path. It renames and filters that schema through the columns map, registers parsers for
 * integer, float and long array fields, and caches the result as a ParquetFormat. Each file load
 * then builds a fresh store mapping from that cached format. Calculator-backed columns come first:
 * those found during discovery, then those that widen a Parquet type to the store's type. The
 * remaining columns of the map are mapped as plain fields, and the file is visited with a parser
 * visitor.
 */
package com.ixdaro.vallarel.loading.parquet.internal.impl;

import com.ixdaro.vallarel.application.internal.DataManager;
import com.ixdaro.vallarel.application.internal.loading.Schema;
import com.ixdaro.vallarel.application.internal.loading.Type;
import com.ixdaro.vallarel.application.internal.loading.impl.LoadingParams;
import com.ixdaro.vallarel.application.internal.loading.impl.StoreReader;
import com.ixdaro.vallarel.application.internal.loading.impl.TypeImpl;
import com.ixdaro.vallarel.application.private_.impl.SchemaBuilder;
import com.ixdaro.vallarel.application.private_.loading.impl.AFileBasedDataTable;
import com.ixdaro.vallarel.application.private_.util.files.PurePath;
import com.ixdaro.vallarel.loading.parquet.internal.visitor.ParquetDiscoveryPathVisitor;
import com.ixdaro.vallarel.loading.parquet.internal.visitor.ParquetParserPathVisitor;
import com.ixdaro.database.datastore.api.transaction.NoTransactionException;
import com.ixdaro.source.common.internal.IInternalSource;
import com.ixdaro.source.parquet.api.IStoreToParquetMapping;
import com.ixdaro.source.parquet.api.IStoreToParquetMappingBuilder;
import com.ixdaro.source.parquet.api.parsers.impl.AdditionalParquetFieldParsers;
import com.ixdaro.source.parquet.internal.parsers.FloatArrayFieldParser;
import com.ixdaro.source.parquet.internal.parsers.IntegerArrayFieldParser;
import com.ixdaro.source.parquet.internal.parsers.LongArrayFieldParser;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link com.ixdaro.vallarel.application.internal.loading.DataTable} implementation for Parquet
 * files.
 */
public class ParquetDataTable extends AFileBasedDataTable {
	private static final Logger logger = LoggerFactory.getLogger(ParquetDataTable.class);

	/** Information about the Parquet data, lazily computed. */
	private ParquetFormat info;

	/**
	 * Maps Parquet column names to store field names; when empty, the discovered schema and column
	 * names are used unchanged.
	 */
	private final Map<String, String> columns;

	/**
	 * Converted to the core error-handling value once, at construction, and passed to every parser
	 * visitor.
	 */
	private final IInternalSource.ErrorHandling errorHandling;

	/**
	 * Constructor.
	 *
	 * @param manager right instance
	 * @param paths the path of the Parquet file(s) to load
	 * @param storeToFeed the name of the store to load
	 * @param loadingParams {@link LoadingParams} to specify the parameters regarding the store
	 * @param parquetParams information about the Parquet file to load
	 */
	public ParquetDataTable(
			DataManager manager,
			PurePath paths,
			String storeToFeed,
			LoadingParams loadingParams,
			ParquetLoaderParams parquetParams) {
		super(manager, storeToFeed, loadingParams, paths);
		this.columns = parquetParams.getColumns();
		this.errorHandling = parquetParams.getErrorHandling().toCoreErrorHandling();
	}

	@Override
	protected void init() {
		// Only the first call does discovery; later calls leave the cached format as it is.
		if (this.info == null) {
			final ParquetParsingInfo parsing =
					this.initialPath.accept(ParquetDiscoveryPathVisitor.INSTANCE);
			// The schema is renamed before the array parsers are registered, so those parsers are
			// keyed by store field names rather than Parquet column names.
			final Schema schema = this.postProcessSchema(parsing.getStoreSchema());
			final AdditionalParquetFieldParsers additionalParsers = new AdditionalParquetFieldParsers();
			schema
					.forEachField(
							(field, type) -> {
								// Only the three array types get extra parsers; every other type
								// is left to the parser's own handling.
								if (type.equals(Type.INTEGER_ARRAY)) {
									additionalParsers.addParser(field, new IntegerArrayFieldParser());
								} else if (type.equals(Type.FLOAT_ARRAY)) {
									additionalParsers.addParser(field, new FloatArrayFieldParser());
								} else if (type.equals(Type.LONG_ARRAY)) {
									additionalParsers.addParser(field, new LongArrayFieldParser());
								}
							});
			this.info = new ParquetFormat(schema, additionalParsers, parsing.getCalculators());
		}
	}

	private Schema postProcessSchema(final Schema discoveredSchema) {
		final SchemaBuilder schemaBuilder = new SchemaBuilder();

		// An empty columns map keeps every discovered field under its Parquet name.
		if (columns.isEmpty()) {
			return discoveredSchema;
		} else {
			// Only the listed columns survive, each typed from its Parquet name. For example,
			// {"amt": "amount"} gives a field "amount" with the discovered type of "amt".
			columns.forEach(
					(fieldColumnName, tableColumnName) -> {
						schemaBuilder.withField(tableColumnName, discoveredSchema.getType(fieldColumnName));
					});
			return schemaBuilder.build();
		}
	}

	/**
	 * Creates a parquet to store mapping.
	 *
	 * @param info the parquet file information gathered during discovery.
	 */
	private IStoreToParquetMapping createStoreToParquetMapping(final ParquetFormat info) {
		final IStoreToParquetMappingBuilder.INamedStoreToParquetMappingBuilder mappingBuilder =
				IStoreToParquetMapping.builder().onStore(this.storeToFeed);

		// This reads this.info rather than the parameter, so the cached format must already exist.
		// loadPathWithinTransaction ensures this through getOrCreateInfo.
		final Map<String, Function<?, ?>> wideningTypesColumnCalculators =
				this.getWideningTypesColumnCalculators();

		final Map<String, Function<?, ?>> infoColumnCalculators = info.getColumnCalculators();

		// Calculators from info and/or from field with widening type
		addCalculators(mappingBuilder, infoColumnCalculators, this.columns);
		addCalculators(mappingBuilder, wideningTypesColumnCalculators, this.columns);

		// Other fields
		final Set<String> parquetColumnWithCalculators = new HashSet<>();
		parquetColumnWithCalculators.addAll(wideningTypesColumnCalculators.keySet());
		parquetColumnWithCalculators.addAll(infoColumnCalculators.keySet());

		columns.forEach(
				(parquetColumnName, storeColumnName) -> {
					// With an empty columns map this loop adds nothing, and only calculator-backed
					// fields get explicit entries.
					if (!parquetColumnWithCalculators.contains(parquetColumnName)) {
						mappingBuilder.feedStoreField(storeColumnName).withParquetField(parquetColumnName);
					}
				});

		return mappingBuilder.build();
	}

	@Override
	protected void loadPathWithinTransaction(PurePath fileToLoad, String branch) {
		logger.info("Loading parquet file {}", fileToLoad.getPath());
		// The mapping is rebuilt for each file, and each rebuild reads the store's current field
		// types.
		final ParquetFormat formatInfo = this.getOrCreateInfo();

		final IStoreToParquetMapping mapping = this.createStoreToParquetMapping(formatInfo);

		// A missing transaction is rewrapped as a runtime exception naming the file and the target
		// store.
		try {
			fileToLoad.accept(
					new ParquetParserPathVisitor(
							this.manager,
							this.storeToFeed,
							formatInfo.getAdditionalParser(),
							mapping,
							fileToLoad.getRegexPattern(),
							errorHandling));
		} catch (final NoTransactionException e) {
			// This exception should never occur as we started a transaction earlier
			throw new IxdaRoRuntimeException(
					"Failed to load parquet file " + fileToLoad + " into store " + this.storeToFeed, e);
		}
	}

	/**
	 * Adds one calculated store field per calculator. With no columns map, every calculator is
	 * used and fed to the field of the same name. Otherwise only listed columns are used, renamed
	 * to their store name. For example, {"qty": "quantity"} feeds "quantity" from "qty".
	 */
	protected static void addCalculators(
			IStoreToParquetMappingBuilder.INamedStoreToParquetMappingBuilder mappingBuilder,
			final Map<String, Function<?, ?>> calculators,
			final Map<String, String> columns) {
		calculators.forEach(
				(parquetColumnName, calculator) -> {
					// With columns, only the listed ones are loaded
					if (columns.isEmpty() || columns.containsKey(parquetColumnName)) {
						mappingBuilder
								.feedStoreField(columns.getOrDefault(parquetColumnName, parquetColumnName))
								.withColumnCalculator()
								.fromSingleParquetField(parquetColumnName)
								.map(calculator);
					}
				});
	}

	private Map<String, Function<?, ?>> getWideningTypesColumnCalculators() {
		// The store reader supplies the actual field list and types of the target store, which the
		// inferred types are compared against.
		final StoreReader storeReader = this.manager.createStoreReader(this.storeToFeed);
		final Map<String, Function<?, ?>> calculators = new HashMap<>();
		final List<String> fieldNames = storeReader.getFields();

		// The schema holds store names, so each is mapped back to its Parquet name by value. The
		// first matching entry wins, and a name absent from the map is used as is.
		this.info
				.getSchema()
				.forEachField(
						(name, inferredType) -> {
							// The schema has the store field names: the calculators are keyed by Parquet column name
							final String parquetName = this.columns.entrySet().stream().filter(c -> c.getValue().equals(name))
									.map(Map.Entry::getKey).findFirst().orElse(name);
							// Schema fields that the store does not have get no calculator.
							if (!fieldNames.contains(name)) {
								return;
							}
							final Type currentType = storeReader.getFieldType(name);
							// A calculator is added only when the content types differ and the
							// store type can be widened from the inferred one. For example, an
							// inferred integer column feeding a LONG store field is converted with
							// longValue.
							if (inferredType.getContentType() != currentType.getContentType()
									&& TypeImpl.canBeWidenedFrom(currentType, inferredType)) {
								switch (currentType.getContentType()) {
									case LONG:
										calculators.put(parquetName, i -> ((Number) i).longValue());
										break;
									case FLOAT:
										calculators.put(parquetName, i -> ((Number) i).floatValue());
										break;
									case DOUBLE:
										calculators.put(parquetName, i -> ((Number) i).doubleValue());
										break;
									default:
										// A widening toward any content type other than long,
										// float or double is rejected with both types in the
										// message.
										throw new IxdaRoRuntimeException(
												"Parquet type "
														+ inferredType
														+ " cannot be converted to store type "
														+ currentType);
								}
							}
						});
		return calculators;
	}

	/**
	 * Return the discovered schema of the Parquet file.
	 *
	 * @return the schema of the Parquet file to load
	 */
	public Schema getSchema() {
		// Calling this before any load triggers discovery of the initial path.
		return this.getOrCreateInfo().getSchema();
	}

	private ParquetFormat getOrCreateInfo() {
		this.init();
		return this.info;
	}
}
