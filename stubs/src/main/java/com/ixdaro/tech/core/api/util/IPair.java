/* Stand-in for the core library's pair: the real interface is not in this project. */
package com.ixdaro.tech.core.api.util;

/** Two values. */
public interface IPair<L, R> {

	L getLeft();

	R getRight();
}
