package com.ixdaro.source.common.api.report.impl;

import com.ixdaro.database.internal.LoggerSwitcher;
import com.ixdaro.source.common.api.SourceLoggerConstants;
import com.ixdaro.source.common.api.report.IMessageHandler;
import com.ixdaro.source.common.api.report.IPublicationInfo;

import java.util.logging.Logger;

/**
 * This handler logs messages using JUL.
 * Lifecycle method will describe a {@link java.util.logging.Level#INFO} log.
 * Error handling methods will describe a {@link java.util.logging.Level#SEVERE} log.
 */
public class LogMessageHandler<I> implements IMessageHandler<I> {

	/**
	 * Per-class JUL logger. Every call below hands LoggerSwitcher both this logger and the shared
	 * common logger.
	 */
	private static final Logger OLD_LOGGER = Logger.getLogger(LogMessageHandler.class.getName());
	private static final Logger LOGGER = SourceLoggerConstants.COMMON_LOGGER;

	@Override
	public void onMessageStarted(final I messageName) {
		// The text is built inside a supplier, so concatenation runs only when LoggerSwitcher
		// invokes it. A null messageName prints as "null".
		LoggerSwitcher.info(OLD_LOGGER, LOGGER, () -> messageName + " message started");
	}

	@Override
	public void onMessagePublished(final I messageName, final IPublicationInfo info) {
		// The publication info is ignored; only the message name is logged.
		LoggerSwitcher.info(OLD_LOGGER, LOGGER, () -> messageName + " message finished");
	}

	@Override
	public void onError(final I messageName, final Throwable ex) {
		LoggerSwitcher.severe(OLD_LOGGER, LOGGER, () -> "message " + messageName + " failed", ex);
	}

}
