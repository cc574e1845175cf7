/* Stand-in for the core library's object-to-int map: the real class is not in this project. */
package com.ixdaro.tech.core.internal.trove.impl;

import gnu.trove.impl.Constants;
import gnu.trove.map.TObjectIntMap;
import gnu.trove.map.hash.TObjectIntHashMap;

import java.util.Map;

/**
 * Map from objects to primitive ints.
 *
 * @param <K> the type of the keys
 */
public class QObjectIntMap<K> extends TObjectIntHashMap<K> {

	/** @param noEntryValue the value returned for absent keys */
	public QObjectIntMap(final int noEntryValue) {
		super(Constants.DEFAULT_CAPACITY, Constants.DEFAULT_LOAD_FACTOR, noEntryValue);
	}

	/** Copies a map of names to ints. */
	public static TObjectIntMap<String> stringIntMaptoTObjectIntMap(final Map<String, Integer> map, final int noEntryValue) {
		final QObjectIntMap<String> result = new QObjectIntMap<>(noEntryValue);
		map.forEach(result::put);
		return result;
	}

	/** Inverts a map of ints to names. */
	public static TObjectIntMap<String> intStringMaptoTObjectIntMap(final Map<Integer, String> map, final int noEntryValue) {
		final QObjectIntMap<String> result = new QObjectIntMap<>(noEntryValue);
		map.forEach((index, name) -> result.put(name, index));
		return result;
	}
}
