package com.ixdaro.source.common.api.impl;

import com.ixdaro.source.common.api.ITranslator;

import java.util.Arrays;
import java.util.Map;

/** Translator copying the values of a row as they are, in a tuple of the size of the store. */
public class IdentityTranslator implements ITranslator<Object[], Object[], Object[]> {

	/** The position of each store field, by name. */
	private final Map<String, Integer> storeFields;

	/** @param storeFields the position of each store field, by name */
	public IdentityTranslator(final Map<String, Integer> storeFields) {
		this.storeFields = storeFields;
	}

	@Override
	public Object[] translate(final Object[] input) {
		// Pads with nulls or truncates to the store size: a row of 3 values for 5 store fields
		// gives [a, b, c, null, null].
		return Arrays.copyOf(input, this.storeFields.size());
	}
}
