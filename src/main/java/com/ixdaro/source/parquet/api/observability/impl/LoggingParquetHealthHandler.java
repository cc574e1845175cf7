/*
 * Turns Parquet parsing health events into one log line each. A done event logs the file, then its
 * record and byte counts, durations and, when enough time elapsed, derived rates and time shares.
 * A failure event logs the file and the cause's message. Any other event reaching this handler is
 * dropped. The held tag acceptor is exposed through the generated getter.
 */
package com.ixdaro.source.parquet.api.observability.impl;

import com.ixdaro.source.parquet.api.observability.IParquetParsingInfo;
import com.ixdaro.source.parquet.api.observability.IParquetSourceHealthEventHandler;
import com.ixdaro.source.parquet.api.observability.ParquetParsingDoneEvent;
import com.ixdaro.source.parquet.api.observability.ParquetParsingFailureEvent;
import com.ixdaro.tech.core.internal.log.MessageUtil;
import com.ixdaro.tech.observability.api.health.IHealthEvent;
import com.ixdaro.tech.observability.api.health.ILoggingHealthEventHandler;
import com.ixdaro.tech.observability.api.health.ITagAcceptor;
import com.ixdaro.tech.observability.internal.health.TagAcceptor;

import java.util.concurrent.TimeUnit;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Health event handler managing Parquet source events by logging them.
 */
@RequiredArgsConstructor
public final class LoggingParquetHealthHandler implements ILoggingHealthEventHandler, IParquetSourceHealthEventHandler {
	/** Tag acceptor. */
	@Getter
	private final ITagAcceptor tagAcceptor;

	/** Accepts all "parquet*" tags at the FINE level. */
	public LoggingParquetHealthHandler() {
		// Lombok generates the one-argument constructor for callers who need another acceptor;
		// this one builds the acceptor from a fixed string specification.
		this(TagAcceptor.createFromStringSpecification("parquet*=FINE"));
	}

	@Override
	public void onParquetFileParsingDone(final ParquetParsingDoneEvent event) {
		// The message is built in a lambda: the generic prefix from getGenericLog, then the file,
		// then the figures added by appendParsingInfo.
		LOGGER.atLevel(getLogLevel(event)).log(() ->
			appendParsingInfo(getGenericLog(event)
				.append(" Parquet file parsing done: ")
				.append(" file=").append(event.getFile()), event.getParsingInfo())
				.toString()
		);
	}

	@Override
	public void onParquetFileParsingFailed(final ParquetParsingFailureEvent event) {
		// A cause with a null message is appended by StringBuilder as the text "null".
		LOGGER.atLevel(getLogLevel(event)).log(() ->
			getGenericLog(event)
				.append(" Parquet file parsing failed: ")
				.append(" file=").append(event.getFile())
				.append(" error=").append(event.getCause().getMessage())
				.toString()
		);
	}

	private StringBuilder appendParsingInfo(
		final StringBuilder msg,
		final IParquetParsingInfo parsingInfo
	) {
		final long totalElapsedTime = parsingInfo.getElapsedTime().toMillis();
		// Aggregated time is read in nanoseconds for the percentage shares, where milliseconds
		// would lose precision on short runs.
		final long aggregatedTime = parsingInfo.getAggregatedTime().toNanos();
		final long timeSpentWorking = parsingInfo.getAggregatedTime().toMillis();
		msg.append(" nbr_record_parsed=").append(parsingInfo.getRecordCount())
			.append(" nbr_bytes_read=").append(MessageUtil.printDataSize(parsingInfo.getByteCount()))
			.append(" total_duration=").append(totalElapsedTime).append("ms")
			.append(" time_spent_working=").append(timeSpentWorking).append("ms");
		// The conversion truncates, so rates divide by whole seconds: 10 MB over 2500 ms counts as
		// 2 s and prints 5 MB/s, not 4.
		final long seconds = TimeUnit.MILLISECONDS.toSeconds(totalElapsedTime);
		// Rates are only reported when at least one second elapsed, which avoids dividing by zero seconds.
		if (seconds > 0) {
			// Here totalElapsedTime is at least 1000 ms, so the division is defined; 750 ms of
			// work over 3000 ms prints 25%.
			msg.append(" percent_time_spent_working=").append(100 * timeSpentWorking / totalElapsedTime).append('%');
			msg.append(" bytes_per_sec=").append(MessageUtil.printDataSize(parsingInfo.getByteCount() / seconds)).append("/s");
			msg.append(" records_per_sec=").append(parsingInfo.getRecordCount() / seconds).append("/s");
		}
		// The shares of the working time are only reported when some work was timed
		if (seconds > 0 && aggregatedTime > 0) {
			// Each share uses integer division over the aggregated nanoseconds, so reading 2e9 of
			// 8e9 ns prints 25%. Truncation can make the three shares add up to less than 100.
			msg.append(" percent_reading=").append(100 * parsingInfo.getAggregatedReadingTime().toNanos() / aggregatedTime).append('%');
			msg.append(" percent_parsing=").append(100 * parsingInfo.getAggregatedParsingTime().toNanos() / aggregatedTime).append('%');
			msg.append(" percent_publishing=").append(100 * parsingInfo.getAggregatedPublicationTime().toNanos() / aggregatedTime).append('%');
		}
		// The same builder is returned, so the caller can keep chaining on it.
		return msg;
	}

	/**
	 * The two Parquet callbacks are overridden above, so only other event kinds arrive here.
	 */
	@Override
	public void onUnknownEvent(final IHealthEvent e) {
		// Unknown events are ignored.
	}
}
