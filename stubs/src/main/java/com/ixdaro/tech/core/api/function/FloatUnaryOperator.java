/* Stand-in for the core library's float operator: the real interface is not in this project. */
package com.ixdaro.tech.core.api.function;

/** An operation on a float giving a float. */
@FunctionalInterface
public interface FloatUnaryOperator {

	float applyAsFloat(float operand);
}
