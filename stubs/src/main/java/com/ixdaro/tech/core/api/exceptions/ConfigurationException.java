/* Stand-in for the core library's configuration exception: the real class is not in this project. */
package com.ixdaro.tech.core.api.exceptions;

/** A configuration that cannot work, with a hint to correct it. */
public class ConfigurationException extends IxdaRoRuntimeException {

	private static final long serialVersionUID = 1L;

	public ConfigurationException(final String message, final String hint) {
		super(message + " Hint: " + hint);
	}
}
