/* Stand-in for the core library's array helpers: the real class is not in this project. */
package com.ixdaro.tech.core.internal.util;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Helpers on arrays. */
public final class ArrayUtil {

	private ArrayUtil() {}

	/** A mutable set of the given values. */
	@SafeVarargs
	public static <T> Set<T> mutableSet(final T... values) {
		return new HashSet<>(Arrays.asList(values));
	}

	/** An array of the given component class, typed as an array of a generic type. */
	@SuppressWarnings("unchecked")
	public static <T> T[] genericArray(final Class<?> componentType, final int length) {
		return (T[]) Array.newInstance(componentType, length);
	}
}
