/* Stand-in for the in-memory database's JUL logger switch: the real class is not in this project. */
package com.ixdaro.database.internal;

import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Chooses between the historical logger of a class and its new shared logger; this stand-in always
 * logs to the new one.
 */
public final class LoggerSwitcher {

	private LoggerSwitcher() {}

	public static void info(final Logger oldLogger, final Logger newLogger, final Supplier<String> message) {
		newLogger.log(Level.INFO, message);
	}

	public static void fine(final Logger oldLogger, final Logger newLogger, final Supplier<String> message) {
		newLogger.log(Level.FINE, message);
	}

	public static void fine(final Logger oldLogger, final Logger newLogger, final Supplier<String> message, final Throwable thrown) {
		newLogger.log(Level.FINE, thrown, message);
	}

	public static void finest(final Logger oldLogger, final Logger newLogger, final Supplier<String> message, final Throwable thrown) {
		newLogger.log(Level.FINEST, thrown, message);
	}

	public static void warning(final Logger oldLogger, final Logger newLogger, final Supplier<String> message) {
		newLogger.log(Level.WARNING, message);
	}

	public static void warning(final Logger oldLogger, final Logger newLogger, final Supplier<String> message, final Throwable thrown) {
		newLogger.log(Level.WARNING, thrown, message);
	}

	public static void severe(final Logger oldLogger, final Logger newLogger, final Supplier<String> message, final Throwable thrown) {
		newLogger.log(Level.SEVERE, thrown, message);
	}
}
