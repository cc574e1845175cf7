/* Stand-in for the core library's vector helpers: the real class is not in this project. */
package com.ixdaro.tech.chunks.api.vectors;

/** Creates vectors from arrays. */
public final class ArrayVectorUtils {

	private ArrayVectorUtils() {}

	public static IVector objectVector(final Object[] values) {
		return new ArrayVector(values);
	}
}
