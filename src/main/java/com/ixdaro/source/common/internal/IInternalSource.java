package com.ixdaro.source.common.internal;

import com.ixdaro.source.common.api.ISource;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

/**
 * Internal view of a {@link ISource}.
 *
 * @param <I> the identifier type of the published messages
 * @param <O> the type of the published records
 */
public interface IInternalSource<I, O> extends ISource<I, O> {

	/** How a source reacts to an invalid record or a failed message. */
	enum ErrorHandling {
		/** The default of the source: fail fast. */
		DEFAULT,
		/** Stop the loading at the first error. */
		FAIL_FAST,
		/** Report the error and go on. */
		CONTINUE
	}

	/** Thrown when a source could not be loaded. */
	class SourceLoadingException extends IxdaRoRuntimeException {

		private static final long serialVersionUID = 1L;

		/**
		 * @param sourceName the name of the source
		 * @param cause the cause of the failure
		 */
		public SourceLoadingException(final String sourceName, final Throwable cause) {
			// For a source named trades, the message is "Failed to load the source trades"; the
			// underlying failure stays available as the cause.
			super("Failed to load the source " + sourceName, cause);
		}
	}
}
