package com.ixdaro.source.common;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/** Records the "LEVEL message" lines of a JUL logger (slf4j logs to JUL in the tests) until closed. */
public final class LogCapture extends Handler implements AutoCloseable {

	/**
	 * Publishing may run on other threads while the test reads the lines.
	 */
	public final List<String> lines = new CopyOnWriteArrayList<>();

	/**
	 * Holding the logger keeps the handler attached, since JUL keeps loggers only weakly.
	 */
	private final Logger logger;

	public LogCapture(final String loggerName) {
		this.logger = Logger.getLogger(loggerName);
		this.logger.addHandler(this);
	}

	@Override
	public void publish(final LogRecord record) {
		// getMessage is the raw text, with its parameters not substituted.
		lines.add(record.getLevel() + " " + record.getMessage());
	}

	@Override
	public void flush() {}

	@Override
	public void close() {
		// JUL loggers are shared per name, so without close the handler keeps recording in later
		// tests.
		logger.removeHandler(this);
	}
}
