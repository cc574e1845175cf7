/* Stand-in for the core library's message formatting: the real class is not in this project. */
package com.ixdaro.tech.core.internal.log;

import java.text.MessageFormat;

/** Formats log messages with {@link MessageFormat} placeholders ({0}, {1}...). */
public final class MessageUtil {

	private MessageUtil() {}

	public static String formMessage(final String pattern, final Object[] arguments) {
		return MessageFormat.format(pattern, arguments);
	}
}
