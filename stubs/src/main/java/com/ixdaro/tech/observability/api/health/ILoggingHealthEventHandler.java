/* Stand-in for the core library's logging health event handlers: the real interface is not in this project. */
package com.ixdaro.tech.observability.api.health;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

/** Handler logging the health events its {@link #getTagAcceptor() tag acceptor} accepts. */
public interface ILoggingHealthEventHandler extends IHealthEventHandler {

	/** Logger of the health events. */
	Logger LOGGER = LoggerFactory.getLogger("com.ixdaro.health");

	/** Filter of the handled events. */
	ITagAcceptor getTagAcceptor();

	/** Level at which an event is logged. */
	default Level getLogLevel(final IHealthEvent event) {
		return event.getLevel();
	}

	/** Start of the log line of an event: its tags. */
	default StringBuilder getGenericLog(final IHealthEvent event) {
		return new StringBuilder().append(event.getTags().stream().sorted().toList());
	}
}
