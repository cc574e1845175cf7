/* Stand-in for the core library's date and time formatting: the real class is not in this project. */
package com.ixdaro.tech.core.internal.format.impl;

import java.time.Duration;

/** Formats dates and durations for logs. */
public final class DateTimeUtils {

	private DateTimeUtils() {}

	/** A duration in milliseconds, such as {@code 1234ms}, or {@code N/A} for none. */
	public static String formatDuration(final Duration duration) {
		return duration == null ? "N/A" : duration.toMillis() + "ms";
	}
}
