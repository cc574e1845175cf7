/* Stand-in for the core library's pair: the real class is not in this project. */
package com.ixdaro.tech.core.api.util;

import lombok.Value;

/** Two values, equal to another pair of equal values. */
@Value
public class Pair<L, R> implements IPair<L, R> {

	L left;

	R right;
}
