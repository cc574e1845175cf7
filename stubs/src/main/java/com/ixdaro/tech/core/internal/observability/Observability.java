/* Stand-in for the core library's tracing entry point: the real class is not in this project. */
package com.ixdaro.tech.core.internal.observability;

import io.opentelemetry.api.GlobalOpenTelemetry;
import io.opentelemetry.api.trace.SpanBuilder;

/** Span builders from the globally registered OpenTelemetry (a no-op one unless an agent sets it). */
public final class Observability {

	private Observability() {}

	public static SpanBuilder getSpanBuilder(final String spanName) {
		return GlobalOpenTelemetry.getTracer("com.ixdaro").spanBuilder(spanName);
	}
}
