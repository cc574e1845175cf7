/* Stand-in for the core library's message formatting: the real class is not in this project. */
package com.ixdaro.tech.core.internal.log;

import java.text.MessageFormat;

/** Formats log messages. */
public final class MessageUtil {

	private MessageUtil() {}

	/** Formats a message with {@link MessageFormat} placeholders ({0}, {1}...). */
	public static String formMessage(final String pattern, final Object[] arguments) {
		return MessageFormat.format(pattern, arguments);
	}

	/** A number of bytes with its binary unit, such as {@code 1.5 KiB}. */
	public static String printDataSize(final long bytes) {
		final String[] units = {"B", "KiB", "MiB", "GiB", "TiB"};
		double size = bytes;
		int unit = 0;
		while (Math.abs(size) >= 1024 && unit < units.length - 1) {
			size /= 1024;
			unit++;
		}
		return unit == 0 ? bytes + " B" : String.format("%.1f %s", size, units[unit]);
	}
}
