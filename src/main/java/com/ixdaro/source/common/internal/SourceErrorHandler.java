package com.ixdaro.source.common.internal;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.util.function.BiConsumer;

/**
 * Reports an error, then stops the loading unless the errors are to be {@link IInternalSource.ErrorHandling#CONTINUE skipped}.
 *
 * @param <C> the type of what failed (a message, a file...)
 */
public class SourceErrorHandler<C> {

	private final IInternalSource.ErrorHandling errorHandling;

	private final BiConsumer<Throwable, C> errorReporter;

	/**
	 * @param errorHandling how the errors are handled
	 * @param errorReporter called with each error and what failed
	 */
	public SourceErrorHandler(final IInternalSource.ErrorHandling errorHandling, final BiConsumer<Throwable, C> errorReporter) {
		this.errorHandling = errorHandling;
		this.errorReporter = errorReporter;
	}

	/**
	 * Reports the error, then throws it unless the errors are skipped.
	 *
	 * @param error the error
	 * @param failed what failed
	 */
	public void handleError(final Throwable error, final C failed) {
		// The error is always reported, even when it is then thrown.
		this.errorReporter.accept(error, failed);
		// DEFAULT and FAIL_FAST both stop the loading; only CONTINUE returns normally.
		if (this.errorHandling != IInternalSource.ErrorHandling.CONTINUE) {
			// Runtime exceptions are rethrown as they are; checked exceptions and errors are
			// wrapped.
			throw error instanceof RuntimeException runtimeException ? runtimeException : new IxdaRoRuntimeException(error);
		}
	}
}
