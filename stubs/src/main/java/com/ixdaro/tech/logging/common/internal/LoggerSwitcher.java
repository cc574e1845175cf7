/* Stand-in for the core library's slf4j logger switch: the real class is not in this project. */
package com.ixdaro.tech.logging.common.internal;

import java.util.List;

import org.slf4j.Logger;

/** Chooses between a shared logger and the historical loggers of a class; this stand-in always takes the shared one. */
public final class LoggerSwitcher {

	private LoggerSwitcher() {}

	public static Logger select(final Logger logger, final List<Logger> oldLoggers) {
		return logger;
	}
}
