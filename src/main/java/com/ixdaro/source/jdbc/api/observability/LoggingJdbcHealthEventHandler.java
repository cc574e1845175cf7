/*
 * Turns JDBC source health events into one-line log messages. Each handler method starts from the
 * builder returned by getGenericLog(event), adds space-separated key=value entries through
 * appendEntry, and logs the result at getLogLevel(event). Fetching-done and fetching-failed events
 * share appendParsingInfo for their statistics, while row failures log only the topic and the
 * error. A fetching-done event also logs a separate warning when average queue occupancy is high.
 * Any other event is dropped by onUnknownEvent.
 */
package com.ixdaro.source.jdbc.api.observability;

import com.ixdaro.source.jdbc.api.report.IJdbcFetchingInfo;
import com.ixdaro.tech.core.internal.format.impl.DateTimeUtils;
import com.ixdaro.tech.observability.api.health.IHealthEvent;
import com.ixdaro.tech.observability.api.health.ILoggingHealthEventHandler;
import com.ixdaro.tech.observability.api.health.ITagAcceptor;
import com.ixdaro.tech.observability.internal.health.TagAcceptor;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.time.Duration;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

import lombok.Getter;

/**
 * Basic implementation of a {@link IJdbcSourceHealthEventHandler},
 * which logs health events
 * as well as potential warnings
 *
 */
public final class LoggingJdbcHealthEventHandler
		implements ILoggingHealthEventHandler, IJdbcSourceHealthEventHandler {

	/**
	 * Threshold on JDBC Source average queue occupancy ratio. If the average ratio is higher than this threshold,
	 * a warning
	 * will be logged.
	 */
	private static final double QUEUE_OCCUPANCY_WARNING_THRESHOLD = 0.8d;

	/**
	 * Responsible for deciding if a given event should be handled by this
	 * handler. This handler will only handle events that match
	 * the {@link IJdbcHealthEvent#TAGS} tags.
	 */
	@Getter
	private final ITagAcceptor tagAcceptor;

	/** Constructor with a tag acceptor set for the {@link IJdbcHealthEvent#TAGS} tags. */
	public LoggingJdbcHealthEventHandler() {
		this(TagAcceptor.createFromStringSpecification("jdbc*=FINE"));
	}
	
	/**
	 * Constructor.
	 * 
	 * @param acceptor the {@link ITagAcceptor} that indicates whether an event should be handled by this
	 *     handler. Only events that match the {@link IJdbcHealthEvent#TAGS} tags are handled by this
	 *     handler.
	 */
	public LoggingJdbcHealthEventHandler(ITagAcceptor acceptor) {
		// The acceptor is stored exactly as given, with no null check.
		this.tagAcceptor = acceptor;
	}

	@Override
	public void onJdbcFetchingDone(JdbcFetchingDoneEvent event) {
		final IJdbcFetchingInfo fetchingInfo = event.getFetchingInfo();
		final StringBuilder message =
				appendParsingInfo(getGenericLog(event).append(" JDBC fetching done:"), fetchingInfo);
		// The supplier only defers the final toString call; the builder has already been filled,
		// whatever the level.
		LOGGER.atLevel(this.getLogLevel(event)).log(message::toString);

		// The comparison is strict, so a ratio of exactly 0.8 logs nothing and 0.85 logs the
		// warning. The warning is always at WARN, separate from the event's own log level.
		if (fetchingInfo.getAverageQueueOccupancyRatio() > QUEUE_OCCUPANCY_WARNING_THRESHOLD) {
			LOGGER.atWarn().log(() -> "JDBC Source average queue size is high : consider increasing nbAppendThreads or "
						+ "IJDBCSource.APPEND_QUEUE_SIZE properties for topic " + fetchingInfo.getTopic());
		}
	}

	@Override
	public void onJdbcFetchingFailed(JdbcFetchingFailureEvent event) {
		final IJdbcFetchingInfo fetchingInfo = event.getFetchingInfo();
		final StringBuilder message =
				appendParsingInfo(getGenericLog(event).append(" JDBC fetching failed:"), fetchingInfo);

		// The cause must not be null. A null message gives empty parentheses, for example
		// "SQLException()".
		final String causeMessage = event.getCause().getMessage();
		appendEntry(
				message,
				"error",
				event.getCause().getClass().getSimpleName()
						+ "("
						+ (causeMessage == null ? "" : causeMessage)
						+ ")");

		LOGGER.atLevel(this.getLogLevel(event)).log(message::toString);
	}

	@Override
	public void onJdbcRecordFailed(JdbcRowFailureEvent event) {
		final StringBuilder message =
				getGenericLog(event).append(" JDBC fetching failed to process a record:");

		appendEntry(message, "topic", event.getTopicName());
		final String causeMessage = event.getCause().getMessage();
		appendEntry(
				message,
				"error",
				event.getCause().getClass().getSimpleName()
						+ "("
						+ (causeMessage == null ? "" : causeMessage)
						+ ")");

		LOGGER.atLevel(this.getLogLevel(event)).log(message::toString);
	}

	/**
	 * Also receives events that reach the interface's default methods, so anything not overridden
	 * here is silently ignored.
	 */
	@Override
	public void onUnknownEvent(IHealthEvent e) {
		// do nothing by default
	}
	
	/**
	 * Returns 0 when the duration is null or zero, which avoids division by zero. For example,
	 * 5000 rows in 2 s gives 1e9 * 5000 / 2e9 = 2500. The cast makes the multiplication a double,
	 * so it cannot overflow a long.
	 */
	private static double computeThroughputPerSecond(long total, Duration duration) {
		if (duration == null) {
			return 0.0d;
		}

		final long durationNanos = duration.toNanos();
		if (durationNanos == 0L) {
			return 0.0d;
		}

		return (double) TimeUnit.SECONDS.toNanos(1L) * total / durationNanos;
	}



	@SuppressWarnings("NumericCast")
	private StringBuilder appendParsingInfo(
			final StringBuilder message, final IJdbcFetchingInfo fetchingInfo) {

		// New formatters are built for every message, so no NumberFormat instance is shared
		// between events.
		final NumberFormat numberFormatter = createNumberFormatter();
		final NumberFormat throughputPerSecondFormatter = createThroughputFormatter();
		final NumberFormat percentFormatter = createPercentFormatter();
		appendEntry(message, "topic", fetchingInfo.getTopic());
		appendEntry(message, "preparedStatement", "`" + fetchingInfo.getPreparedStatement() + "`");

		final Collection<String> columns = fetchingInfo.getColumns();
		// A null column collection is shown as "{}", and ["id","name"] is shown as "{id,name}".
		final String formattedColumns = columns == null ? "{}" : "{" + String.join(",", columns) + "}";
		appendEntry(message, "sourceColumns", formattedColumns);
		appendEntry(message, "totalCompletionTime",
				DateTimeUtils.formatDuration(fetchingInfo.getCompletionTime()));
		appendEntry(message, "fetchedLines",
				numberFormatter.format(fetchingInfo.getTotalFetchedLineCount()));
		appendEntry(message, "totalFetchingTime",
				DateTimeUtils.formatDuration(fetchingInfo.getFetchingTime()));
		final double fetchingThroughput = computeThroughputPerSecond(fetchingInfo.getTotalFetchedLineCount(),
				fetchingInfo.getFetchingTime());
		appendEntry(message, "fetchingThroughput", throughputPerSecondFormatter.format(fetchingThroughput));
		appendEntry(message, "publishedRecords",
				numberFormatter.format(fetchingInfo.getTotalPublishedRecords()));
		appendEntry(message, "totalPublicationTime",
				DateTimeUtils.formatDuration(fetchingInfo.getPublicationTime()));
		final double publicationThroughput = computeThroughputPerSecond(fetchingInfo.getTotalPublishedRecords(),
				fetchingInfo.getPublicationTime());
		appendEntry(message, "publicationThroughput", throughputPerSecondFormatter.format(publicationThroughput));
		appendEntry(message, "avgQueueOccupancy",
				percentFormatter.format(fetchingInfo.getAverageQueueOccupancyRatio()));

		return message;
	}

	private static NumberFormat createNumberFormatter() {
		return NumberFormat.getInstance();
	}
	
	private static NumberFormat createThroughputFormatter() {
		// The pattern groups thousands, shows no decimals and adds a literal suffix, so 2500.4
		// becomes "2,500 rows/s" with the default locale's grouping symbol.
		return new DecimalFormat("#,##0 rows/s");
	}
	
	private static NumberFormat createPercentFormatter() {
		// The percent format multiplies by 100 and keeps up to four fraction digits, so 0.85123
		// becomes "85.123%".
		final NumberFormat format = NumberFormat.getPercentInstance();
		format.setMaximumFractionDigits(4);
		return format;
	}

	private static void appendEntry(final StringBuilder message, final String key, final String value) {
		// Each entry starts with its own space, so the text it follows should not end with one.
		message.append(' ').append(key).append('=').append(value);
	}
}
