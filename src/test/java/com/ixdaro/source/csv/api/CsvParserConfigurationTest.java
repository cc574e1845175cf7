/*
 * Tests CsvParserConfiguration: the builder's defaults, copying through toBuilder, and refusal of
 * empty column names. It also tests the name-based charset setters, marked for removal, of this
 * class and FileParserConfiguration, which fall back to the platform default charset for an
 * unknown name.
 */
package com.ixdaro.source.csv.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CsvParserConfigurationTest {

	@Test
	void builderDefaultsAndToBuilder() {
		final CsvParserConfiguration configuration = CsvParserConfiguration.builder()
				.withColumnNames(List.of("id", "name"))
				.separator('|')
				.numberSkippedLines(1)
				.build();
		// withColumnNames maps each zero-based index to its name.
		assertEquals(Map.of(0, "id", 1, "name"), configuration.getColumns());
		assertEquals(2, configuration.getColumnCount());
		assertEquals('|', configuration.getSeparator());
		assertEquals(1, configuration.getNumberSkippedLines());
		// When not set, the charset is the platform default.
		assertEquals(Charset.defaultCharset(), configuration.getCharset());
		// By default, overflowing lines are refused, incomplete lines are accepted, quotes are
		// processed, and the parser policy places no restriction.
		assertFalse(configuration.getAcceptOverflowingLines());
		assertTrue(configuration.getAcceptIncompleteLines());
		assertTrue(configuration.getProcessQuotes());
		assertInstanceOf(NoRestrictionCsvParserConfigPolicy.class, configuration.getParserPolicy());

		// toBuilder keeps every value already set, so only the charset differs in the copy.
		final CsvParserConfiguration copy = configuration.toBuilder().charset(StandardCharsets.UTF_16).build();
		assertEquals(configuration.getColumns(), copy.getColumns());
		assertEquals('|', copy.getSeparator());
		assertEquals(1, copy.getNumberSkippedLines());
		assertEquals(StandardCharsets.UTF_16, copy.getCharset());
	}

	@Test
	void emptyColumnNamesAreRefusedWithTheirPositions() {
		final IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
				() -> CsvParserConfiguration.builder().withColumnNames(Arrays.asList("id", "", "x", "")).build());
		// Positions are 1-based: the empty names at indexes 1 and 3 are reported as 2,4.
		assertTrue(e.getMessage().contains("position(s) 2,4"), e.getMessage());
	}

	@Test
	@SuppressWarnings("removal")
	void charsetByNameFallsBackToTheDefault() {
		final CsvParserConfiguration configuration = new CsvParserConfiguration(3);
		configuration.setCharsetName("UTF-16LE");
		// A known name resolves to its charset.
		assertEquals(StandardCharsets.UTF_16LE, configuration.getCharset());
		// An unknown name throws nothing and yields the default charset.
		configuration.setCharsetName("no-such-charset");
		assertEquals(Charset.defaultCharset(), configuration.getCharset());

		final FileParserConfiguration fileConfiguration = new FileParserConfiguration();
		fileConfiguration.setCharsetName("ISO-8859-1");
		assertEquals(StandardCharsets.ISO_8859_1, fileConfiguration.getCharset());
		fileConfiguration.setCharsetName("no-such-charset");
		assertEquals(Charset.defaultCharset(), fileConfiguration.getCharset());
		// A file configuration skips no lines by default.
		assertEquals(0, fileConfiguration.getNumberSkippedLines());
	}
}
