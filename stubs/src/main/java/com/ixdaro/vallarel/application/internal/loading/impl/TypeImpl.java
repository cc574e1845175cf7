/* Stand-in for the application's field types: the real application is not in this project. */
package com.ixdaro.vallarel.application.internal.loading.impl;

import com.ixdaro.tech.chunks.api.types.ContentType;
import com.ixdaro.vallarel.application.internal.loading.Type;

import java.util.List;

/** Rules of the field types. */
public final class TypeImpl {

	/** The number contents, each wider than those before it. */
	private static final List<ContentType> NUMBERS = List.of(ContentType.INTEGER, ContentType.LONG, ContentType.FLOAT, ContentType.DOUBLE);

	private TypeImpl() {}

	/** @return whether the values of a type can be stored in a field of a wider number type */
	public static boolean canBeWidenedFrom(final Type storeType, final Type inferredType) {
		final int from = NUMBERS.indexOf(inferredType.getContentType());
		return from >= 0 && NUMBERS.indexOf(storeType.getContentType()) > from;
	}
}
