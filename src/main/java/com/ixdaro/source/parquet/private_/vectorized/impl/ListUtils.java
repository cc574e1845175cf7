package com.ixdaro.source.parquet.private_.vectorized.impl;

import org.apache.parquet.schema.GroupType;
import org.apache.parquet.schema.LogicalTypeAnnotation;
import org.apache.parquet.schema.PrimitiveType;
import org.apache.parquet.schema.Type;

/** Helpers on the Parquet list types. */
public final class ListUtils {

    /** How a list column lays out its elements. */
    public enum ListStructure {
        /** {@code group (LIST) { repeated group list { element; } }}: elements may be null. */
        THREE_LEVEL,
        /** {@code group (LIST) { repeated element; }}, written by older writers. */
        TWO_LEVEL,
        /** Lists whose elements are not primitive values. */
        UNSUPPORTED
    }

    private ListUtils() {}

    /** @return whether the type is a group annotated as a list */
    public static boolean isListType(final Type type) {
        return !type.isPrimitive() && type.getLogicalTypeAnnotation() instanceof LogicalTypeAnnotation.ListLogicalTypeAnnotation;
    }

    /** @return the structure of a list type */
    public static ListStructure computeListType(final Type type) {
        // The type must be a list group, as checked by isListType; its first field is the repeated
        // level.
        final Type repeated = type.asGroupType().getType(0);
        // A primitive repeated field is the element itself, which is the two-level layout.
        if (repeated.isPrimitive()) {
            return ListStructure.TWO_LEVEL;
        }
        final GroupType group = repeated.asGroupType();
        // Three-level only when the repeated group wraps exactly one primitive element. Repeated
        // groups of several fields, or of a nested group, are unsupported.
        return group.getFieldCount() == 1 && group.getType(0).isPrimitive() ? ListStructure.THREE_LEVEL : ListStructure.UNSUPPORTED;
    }

    /** @return the type of the elements of a list type of a supported structure */
    public static PrimitiveType extractElementTypeFromList(final Type type, final ListStructure structure) {
        // The structure must not be UNSUPPORTED, since the element is taken as a primitive type.
        final Type repeated = type.asGroupType().getType(0);
        return structure == ListStructure.TWO_LEVEL
                ? repeated.asPrimitiveType()
                : repeated.asGroupType().getType(0).asPrimitiveType();
    }
}
