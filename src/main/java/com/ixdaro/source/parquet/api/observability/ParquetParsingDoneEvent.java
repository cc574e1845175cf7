package com.ixdaro.source.parquet.api.observability;

import com.ixdaro.tech.core.internal.util.ArrayUtil;
import com.ixdaro.tech.observability.internal.health.AHealthEvent;

import java.util.Collections;
import java.util.Set;

import org.slf4j.event.Level;

/**
 * Event sent when a Parquet file has finished being parsed.
 */
public final class ParquetParsingDoneEvent extends AHealthEvent
	implements IParquetSourceHealthEventHandler.IParquetHealthEvent {
	/** Tags of this event. */
	public static final Set<String> TAGS = Collections
		.unmodifiableSet(ArrayUtil.mutableSet("parquet", "parsing", "source"));

	/** The Parquet file which has been parsed. */
	private final String file;

	/** Report about the Parquet parsing. */
	private final IParquetParsingInfo parsingInfo;

	/**
	 * Constructor.
	 *
	 * @param file        The Parquet file which has been parsed.
	 * @param parsingInfo Report about the Parquet parsing.
	 */
	public ParquetParsingDoneEvent(
		final String file,
		final IParquetParsingInfo parsingInfo
	) {
		this.file = file;
		this.parsingInfo = parsingInfo;
	}

	@Override
	public Set<String> getTags() {
		// The shared unmodifiable set is returned, so no caller can change the tags seen by every
		// other event.
		return TAGS;
	}

	@Override
	public Level getLevel() {
		// A finished parse is informational. Failures are reported at WARN.
		return Level.INFO;
	}

	/**
	 * Returns the Parquet file which has been parsed.
	 *
	 * @return A file path.
	 */
	public String getFile() {
		return this.file;
	}

	/**
	 * Returns the report about the Parquet parsing.
	 *
	 * @return Parsing info.
	 */
	public IParquetParsingInfo getParsingInfo() {
		return this.parsingInfo;
	}

	@Override
	public void accept(final IParquetSourceHealthEventHandler handler) {
		// Double dispatch: the handler's done callback is picked here, without the handler
		// checking the event type.
		handler.onParquetFileParsingDone(this);
	}
}
