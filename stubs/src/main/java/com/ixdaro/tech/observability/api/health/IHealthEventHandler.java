/* Stand-in for the core library's health event handlers: the real interface is not in this project. */
package com.ixdaro.tech.observability.api.health;

/** Handler of health events. */
public interface IHealthEventHandler {

	/** Called with the events this handler has no specific method for. */
	void onUnknownEvent(IHealthEvent event);
}
