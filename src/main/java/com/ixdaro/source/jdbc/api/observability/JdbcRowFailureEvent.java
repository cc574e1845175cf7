package com.ixdaro.source.jdbc.api.observability;

import com.ixdaro.tech.observability.internal.health.AHealthEvent;

import java.util.Set;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

import org.slf4j.event.Level;

/**
 * Events sent on health monitoring when a
 * datastore rejects records.
 *
 */
@Getter
@ToString
@RequiredArgsConstructor
public final class JdbcRowFailureEvent extends AHealthEvent
		implements IJdbcSourceHealthEventHandler.IJdbcHealthEvent {

	/** Name of the topic that the records are about. */
	private final String topicName;

	/** Cause of the failure. */
	private final Throwable cause;

	@Override
	public void accept(IJdbcSourceHealthEventHandler handler) {
		// Routes to onJdbcRecordFailed. This event carries only a topic name and a cause, with no
		// fetching info.
		handler.onJdbcRecordFailed(this);
	}

	@Override
	public Set<String> getTags() {
		return TAGS;
	}

	@Override
	public Level getLevel() {
		// Same WARN level as a failed fetch.
		return Level.WARN;
	}
}
