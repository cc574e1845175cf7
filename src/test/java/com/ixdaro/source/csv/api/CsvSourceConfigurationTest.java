/*
 * Checks the defaults of a CSV source configuration built for local files, that toBuilder carries
 * custom values into a copy, and that the parsing report can be switched on either by JVM system
 * properties or by giving the builder a maximum anomaly count.
 */
package com.ixdaro.source.csv.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaro.tech.core.api.ordering.IComparator;
import com.ixdaro.tech.core.api.properties.IxdaRoProperty;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class CsvSourceConfigurationTest {

	@Test
	void defaultsAndToBuilder() {
		final CsvSourceConfiguration<Path> defaults = CsvSourceConfiguration.builderForLocalFiles().build();
		// Expected parser threads are half the processors, clamped to the range 2 to 8: 12
		// processors give 6, 2 processors give 1 raised to 2, and 32 give 16 cut to 8.
		assertEquals(Math.max(2, Math.min(Runtime.getRuntime().availableProcessors() / 2, 8)), defaults.getParserThreads());
		assertEquals(64, defaults.getBufferSize());
		assertFalse(defaults.getSynchronousMode());
		assertFalse(defaults.isParsingReportEnabled());
		assertEquals(1_000, defaults.getMaxParsingAnomaliesToReport());
		assertNull(defaults.getFileComparator());

		// A method reference gives one fixed comparator instance, so assertSame below can require
		// the copy to hold that very object, not just an equal one.
		final IComparator<Path> comparator = Path::compareTo;
		final CsvSourceConfiguration<Path> custom = defaults.toBuilder()
				.parserThreads(3).bufferSize(8).synchronousMode(true).fileComparator(comparator).build();
		// A second round trip through toBuilder, so each custom value has to survive being copied
		// into a new builder.
		final CsvSourceConfiguration<Path> copy = custom.toBuilder().build();
		assertEquals(3, copy.getParserThreads());
		assertEquals(8, copy.getBufferSize());
		assertTrue(copy.getSynchronousMode());
		assertSame(comparator, copy.getFileComparator());
		assertFalse(copy.isParsingReportEnabled(), "toBuilder keeps the report disabled");
	}

	@Test
	void parsingReportFromPropertiesAndMaxAnomalies() {
		// System properties are process-wide and are set before the builder is created; the
		// finally block clears them so later builders see the defaults again.
		System.setProperty(IxdaRoProperty.PARSING_REPORT_ENABLED, "true");
		System.setProperty(IxdaRoProperty.CSV_PARSING_REPORT_MAX_ANOMALIES, "7");
		try {
			final CsvSourceConfiguration<Path> fromProperties = CsvSourceConfiguration.builderForLocalFiles().build();
			assertTrue(fromProperties.isParsingReportEnabled());
			assertEquals(7, fromProperties.getMaxParsingAnomaliesToReport());
		} finally {
			System.clearProperty(IxdaRoProperty.PARSING_REPORT_ENABLED);
			System.clearProperty(IxdaRoProperty.CSV_PARSING_REPORT_MAX_ANOMALIES);
		}
		// Built after the properties are cleared, so here the report is enabled by
		// maxParsingAnomalies(5) alone.
		final CsvSourceConfiguration<Path> limited = CsvSourceConfiguration.<Path>builder().maxParsingAnomalies(5).build();
		assertTrue(limited.isParsingReportEnabled());
		assertEquals(5, limited.getMaxParsingAnomaliesToReport());
	}
}
