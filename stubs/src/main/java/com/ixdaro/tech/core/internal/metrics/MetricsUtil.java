/* Stand-in for the core library's metrics: the real class is not in this project. */
package com.ixdaro.tech.core.internal.metrics;

import io.opentelemetry.api.GlobalOpenTelemetry;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.metrics.Meter;

/** Sends metrics to the globally registered OpenTelemetry (a no-op one unless an agent sets it). */
public final class MetricsUtil {

	private MetricsUtil() {}

	private static Meter meter() {
		return GlobalOpenTelemetry.getMeter("com.ixdaro");
	}

	/** Adds one to a sum. */
	public static void sendSum(final String name, final Attributes attributes) {
		sendSum(name, attributes, 1L);
	}

	/** Adds a value to a sum. */
	public static void sendSum(final String name, final Attributes attributes, final long value) {
		meter().counterBuilder(name).build().add(value, attributes);
	}

	/** Records a value in a histogram. */
	public static void sendHistogram(final String name, final Attributes attributes, final long value) {
		meter().histogramBuilder(name).ofLongs().build().record(value, attributes);
	}
}
