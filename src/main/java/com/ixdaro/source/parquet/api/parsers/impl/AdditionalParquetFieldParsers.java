package com.ixdaro.source.parquet.api.parsers.impl;

import com.ixdaro.source.parquet.api.parsers.IParquetFieldParser;
import com.ixdaro.source.parquet.api.parsers.IParquetFieldParsers;

import java.util.HashMap;
import java.util.Map;

/**
 * Stores additional parsers to the defaults provided by Parquet.
 *
 * <p>This class may be enriched by calls to {@link #addParser(String, IParquetFieldParser)} from the outside.
 */
public final class AdditionalParquetFieldParsers implements IParquetFieldParsers {
	/**
	 * Map from full field path to parser.
	 */
	private final Map<String, IParquetFieldParser> parsers;

	/**
	 * Constructor.
	 */
	public AdditionalParquetFieldParsers() {
		// A plain HashMap, so registering and looking up parsers from several threads needs
		// outside synchronization.
		this.parsers = new HashMap<>();
	}

	/**
	 * Associate a parser with the provided <em>full</em> field path.
	 *
	 * <p>If a parser already exists, the new one will be registered instead.
	 *
	 * @param fullField The field to which the parser applies.
	 * @param parser    The parser to store.
	 */
	public void addParser(final String fullField, final IParquetFieldParser parser) {
		// A later registration for the same path silently replaces the earlier parser.
		this.parsers.put(fullField, parser);
	}

	@Override
	public IParquetFieldParser getParser(final String fullField) {
		// Lookup is an exact match on the full path, with no prefix matching. Returns null when
		// nothing is registered for it.
		return this.parsers.get(fullField);
	}
}
