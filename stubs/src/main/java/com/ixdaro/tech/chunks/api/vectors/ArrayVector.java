/* Stand-in for the core library's vectors: the real implementation is not in this project. */
package com.ixdaro.tech.chunks.api.vectors;

import java.lang.reflect.Array;

/**
 * A vector over a Java array (of primitives or objects).
 *
 * @param array the values
 */
public record ArrayVector(Object array) implements IVector {

	@Override
	public int size() {
		return Array.getLength(array);
	}

	@Override
	public Object read(final int index) {
		return Array.get(array, index);
	}

	@Override
	public String toString() {
		final StringBuilder result = new StringBuilder("[");
		for (int i = 0; i < size(); i++) {
			result.append(i == 0 ? "" : ", ").append(read(i));
		}
		return result.append(']').toString();
	}
}
