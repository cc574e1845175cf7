/* Stand-in for the core library's runtime exception: the real class is not in this project. */
package com.ixdaro.tech.core.api.exceptions;

/** Unchecked exception of the Ixdaro products. */
public class IxdaRoRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public IxdaRoRuntimeException(final String message) {
		super(message);
	}

	public IxdaRoRuntimeException(final Throwable cause) {
		super(cause);
	}

	public IxdaRoRuntimeException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
