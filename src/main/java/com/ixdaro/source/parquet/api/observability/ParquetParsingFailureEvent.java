package com.ixdaro.source.parquet.api.observability;

import com.ixdaro.tech.core.internal.util.ArrayUtil;
import com.ixdaro.tech.observability.internal.health.AHealthEvent;

import java.util.Collections;
import java.util.Set;

import org.slf4j.event.Level;

/**
 * Event sent when a Parquet file could not finish being parsed, because of an unexpected
 * error.
 */
public final class ParquetParsingFailureEvent extends AHealthEvent
	implements IParquetSourceHealthEventHandler.IParquetHealthEvent {
	/** Tags of this event. */
	public static final Set<String> TAGS = Collections
		.unmodifiableSet(ArrayUtil.mutableSet("parquet", "parsing", "source"));

	/** The Parquet file which failed to be parsed. */
	private final String file;

	/** The exception that caused the file parsing to fail. */
	private final Throwable cause;

	/**
	 * Constructor.
	 *
	 * @param file  The Parquet file which failed to be parsed.
	 * @param cause The exception that caused the file parsing to fail.
	 */
	public ParquetParsingFailureEvent(
		final String file,
		final Throwable cause
	) {
		this.file = file;
		this.cause = cause;
	}

	@Override
	public Set<String> getTags() {
		return TAGS;
	}

	@Override
	public Level getLevel() {
		// Failures rank above the INFO level of a completed parse.
		return Level.WARN;
	}

	/**
	 * Returns the Parquet file which failed to be parsed.
	 *
	 * @return A file path.
	 */
	public String getFile() {
		return this.file;
	}

	/**
	 * Returns the exception that caused the file parsing to fail.
	 *
	 * @return An exception.
	 */
	public Throwable getCause() {
		// Returns the failure given at construction, which may differ from the cause chain of any
		// wrapping exception.
		return this.cause;
	}

	@Override
	public void accept(final IParquetSourceHealthEventHandler handler) {
		// Routes to the failure callback, never the done callback.
		handler.onParquetFileParsingFailed(this);
	}
}
