package com.ixdaro.source.csv.internal.parser;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Helpers for the CSV parser configuration. */
public final class CsvParserConfigurationUtil {

	private CsvParserConfigurationUtil() {}

	/**
	 * Ordered {@link List} to {@link Map index mapping}
	 *
	 * @param columnNames column names
	 * @return Mapping from 0-based column index to column name
	 */
	public static Map<Integer, String> toMap(final List<String> columnNames) {
		// A LinkedHashMap keeps the list order, so ["id", "name"] gives {0=id, 1=name}. A name
		// listed twice keeps one entry per index.
		final Map<Integer, String> mapping = new LinkedHashMap<>();
		for (int i = 0; i < columnNames.size(); i++) {
			mapping.put(i, columnNames.get(i));
		}
		return mapping;
	}
}
