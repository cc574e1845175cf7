/* Stand-in for the application's error handling setting: the real application is not in this project. */
package com.ixdaro.vallarel.application.internal.loading.impl;

import com.ixdaro.source.common.internal.IInternalSource;

/** How a table load reacts to invalid data. */
public enum DataLoadErrorHandling {
	/** The load fails at the first error. */
	FAIL,
	/** The errors are reported and the load goes on. */
	CONTINUE;

	/** @return the error handling of the sources */
	public IInternalSource.ErrorHandling toCoreErrorHandling() {
		return this == FAIL ? IInternalSource.ErrorHandling.FAIL_FAST : IInternalSource.ErrorHandling.CONTINUE;
	}
}
