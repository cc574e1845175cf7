package com.ixdaro.source.jdbc.api.observability;

import com.ixdaro.source.jdbc.api.report.IJdbcFetchingInfo;
import com.ixdaro.tech.observability.internal.health.AHealthEvent;

import java.util.Set;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

import org.slf4j.event.Level;

/**
 * Events sent on health monitoring when fetching for a specific JDBC topic is
 * done.
 *
 */
@Getter
@ToString
@RequiredArgsConstructor
public final class JdbcFetchingDoneEvent extends AHealthEvent
		implements IJdbcSourceHealthEventHandler.IJdbcHealthEvent {
	
	/** Information about the fetching done. */
	private final IJdbcFetchingInfo fetchingInfo;

	@Override
	public void accept(IJdbcSourceHealthEventHandler handler) {
		// Typed half of the dispatch: routes this event to the success callback.
		handler.onJdbcFetchingDone(this);
	}

	@Override
	public Set<String> getTags() {
		return TAGS;
	}

	@Override
	public Level getLevel() {
		// A successful fetch reports INFO, while both failure events report WARN.
		return Level.INFO;
	}
}
