/* Stand-in for the core library's health events: the real interface is not in this project. */
package com.ixdaro.tech.observability.api.health;

import java.util.Set;

import org.slf4j.event.Level;

/** Event on the health of a component, dispatched to the {@link IHealthEventHandler handlers}. */
public interface IHealthEvent {

	/** Tags telling what the event is about. */
	Set<String> getTags();

	/** Severity of the event. */
	Level getLevel();

	/** Calls the method of the handler that matches this event. */
	void accept(IHealthEventHandler handler);
}
