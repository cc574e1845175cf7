package com.ixdaro.source.jdbc.api.observability;

import com.ixdaro.tech.observability.api.health.IHealthEvent;
import com.ixdaro.tech.observability.api.health.IHealthEventHandler;

import java.util.Set;

/**
 * Specific health event handler for JDBC publisher.
 *
 */
public interface IJdbcSourceHealthEventHandler extends IHealthEventHandler {

	/**
	 * The permits list fixes the set of JDBC events. A new event needs a class listed here and a
	 * callback below, or it cannot implement this interface.
	 */
	sealed interface IJdbcHealthEvent extends IHealthEvent
			permits JdbcFetchingDoneEvent, JdbcFetchingFailureEvent, JdbcRowFailureEvent {

		/** Tags used to identify the events of this type. */
		Set<String> TAGS = Set.of("jdbc", "fetching", "source");

		/**
		 * Handles the current event by the given handler.
		 * 
		 * @param handler the handler to pass to this event.
		 */
		void accept(IJdbcSourceHealthEventHandler handler);

		/**
		 * Double dispatch: a JDBC-aware handler gets the typed callback, and any other handler
		 * gets the event through onUnknownEvent.
		 */
		@Override
		default void accept(IHealthEventHandler handler) {
			if (handler instanceof IJdbcSourceHealthEventHandler jdbcSourceHealthEventHandler) {
				this.accept(jdbcSourceHealthEventHandler);
			} else {
				handler.onUnknownEvent(this);
			}
		}
	}

	/**
	 * Triggered when fetching of a topic succeeds.
	 * 
	 * @param event the event triggered
	 */
	default void onJdbcFetchingDone(JdbcFetchingDoneEvent event) {
		// Each callback falls back to onUnknownEvent, so implementers override only the events
		// they handle.
		this.onUnknownEvent(event);
	}

	/**
	 * Triggered when fetching of a topic fails.
	 *
	 * @param event the event triggered
	 */
	default void onJdbcFetchingFailed(JdbcFetchingFailureEvent event) {
		this.onUnknownEvent(event);
	}

	/**
	 * Triggered when ingesting the rows fetched by a
	 * JDBC source failed. The error in the populated datastore may be as such
	 * inconsistent
	 * 
	 * @param event the event triggered
	 */
	default void onJdbcRecordFailed(JdbcRowFailureEvent event) {
		this.onUnknownEvent(event);
	}
}
