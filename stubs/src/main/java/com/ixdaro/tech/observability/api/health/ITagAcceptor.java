/* Stand-in for the core library's health event filter: the real interface is not in this project. */
package com.ixdaro.tech.observability.api.health;

/** Decides which health events a handler receives. */
public interface ITagAcceptor {

	boolean accept(IHealthEvent event);
}
