/* Stand-in for the core library's bad argument exception: the real class is not in this project. */
package com.ixdaro.tech.core.api.exceptions.service;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

/** An argument that cannot be handled. */
public class BadArgumentException extends IxdaRoRuntimeException {

	private static final long serialVersionUID = 1L;

	public BadArgumentException(final String message) {
		super(message);
	}
}
