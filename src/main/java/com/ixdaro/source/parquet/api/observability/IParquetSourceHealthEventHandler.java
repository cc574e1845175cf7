package com.ixdaro.source.parquet.api.observability;

import com.ixdaro.tech.observability.api.health.IHealthEvent;
import com.ixdaro.tech.observability.api.health.IHealthEventHandler;

/**
 * Handler for health events related to the Parquet source.
 */
public interface IParquetSourceHealthEventHandler extends IHealthEventHandler {
	/**
	 * Called when the parsing of a Parquet file is done.
	 *
	 * @param event A {@link ParquetParsingDoneEvent}.
	 */
	default void onParquetFileParsingDone(ParquetParsingDoneEvent event) {
		// A handler that does not override this callback receives the event through
		// onUnknownEvent.
		onUnknownEvent(event);
	}

	/**
	 * Called when the parsing of a Parquet file failed.
	 * @param event A {@link ParquetParsingFailureEvent}.
	 */
	default void onParquetFileParsingFailed(ParquetParsingFailureEvent event) {
		onUnknownEvent(event);
	}

	/**
	 * An {@link IHealthEvent event} that is related to the Parquet source ({@code com.ixdaro.source.parquet}).
	 */
	interface IParquetHealthEvent extends IHealthEvent {
		/**
		 * Each event type calls its own callback on the handler, so adding an event type needs a
		 * matching callback above.
		 */
		void accept(IParquetSourceHealthEventHandler handler);

		@Override
		default void accept(IHealthEventHandler handler) {
			// Handlers that do not know Parquet events still receive them, as unknown events.
			if (handler instanceof IParquetSourceHealthEventHandler parquetSourceHealthEventHandler) {
				this.accept(parquetSourceHealthEventHandler);
			} else {
				handler.onUnknownEvent(this);
			}
		}
	}
}
