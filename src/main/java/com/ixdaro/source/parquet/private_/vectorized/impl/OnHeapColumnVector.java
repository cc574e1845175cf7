package com.ixdaro.source.parquet.private_.vectorized.impl;

import java.util.Arrays;

import org.apache.parquet.io.api.Binary;
import org.apache.parquet.schema.Type;

/**
 * A column vector holding its values in memory: the values of a primitive column, or the
 * {@link ColumnarArray lists} of a list column, whose elements are in a child vector.
 */
public class OnHeapColumnVector extends ColumnVector {

    /** The value of each row; {@code null} for null values. */
    protected Object[] values = new Object[16];

    /** The number of rows. */
    protected int size;

    /** The vector of the elements, for a list column. */
    protected final OnHeapColumnVector child;

    /**
     * @param type The type of the column.
     * @param child The vector of the elements of a list column, {@code null} otherwise.
     */
    public OnHeapColumnVector(final Type type, final OnHeapColumnVector child) {
        super(type);
        this.child = child;
    }

    /** Empties the vector and its child. */
    public void reset() {
        // Only the size is rewound. Old slots are overwritten by the next appends, and the array
        // keeps its grown capacity.
        size = 0;
        if (child != null) {
            child.reset();
        }
    }

    /** Appends the value of a row, {@code null} for a null value. */
    public void append(final Object value) {
        // Doubling the capacity (16, 32, 64, ...) keeps appending amortized constant.
        if (size == values.length) {
            values = Arrays.copyOf(values, size * 2);
        }
        values[size++] = value;
    }

    /** Appends a list row whose elements are the last {@code length} ones of the child. */
    public void appendArray(final int length) {
        // The list's elements must have been appended to the child just before this call, since
        // the slice ends at the child's current size. With a child size of 10 and a length of 3,
        // the slice covers elements 7 to 9. A length of 0 gives an empty slice.
        append(new ColumnarArray(child, child.size - length, length));
    }

    @Override
    public void close() {
        reset();
    }

    @Override
    public boolean hasNull() {
        return numNulls() > 0;
    }

    @Override
    public int numNulls() {
        // Only the first size slots count; values of a previous batch beyond them are ignored.
        // Each call walks every row.
        return (int) Arrays.stream(values, 0, size).filter(v -> v == null).count();
    }

    @Override
    public boolean isNullAt(final int rowId) {
        // The row must be below size, because slots beyond it may still hold values of a previous
        // batch.
        return values[rowId] == null;
    }

    @Override
    public boolean getBoolean(final int rowId) {
        // The typed getters unbox, so a null row must be checked with isNullAt first.
        return (Boolean) values[rowId];
    }

    @Override
    public byte getByte(final int rowId) {
        return ((Number) values[rowId]).byteValue();
    }

    @Override
    public short getShort(final int rowId) {
        return ((Number) values[rowId]).shortValue();
    }

    @Override
    public int getInt(final int rowId) {
        return ((Number) values[rowId]).intValue();
    }

    @Override
    public long getLong(final int rowId) {
        return ((Number) values[rowId]).longValue();
    }

    @Override
    public float getFloat(final int rowId) {
        return ((Number) values[rowId]).floatValue();
    }

    @Override
    public double getDouble(final int rowId) {
        return ((Number) values[rowId]).doubleValue();
    }

    @Override
    public ColumnarArray getArray(final int rowId) {
        return (ColumnarArray) values[rowId];
    }

    @Override
    public String getString(final int rowId) {
        return getBinary(rowId).toStringUsingUTF8();
    }

    @Override
    public Binary getBinary(final int rowId) {
        return (Binary) values[rowId];
    }

    @Override
    public ColumnVector getChild(final int ordinal) {
        // The ordinal is not looked at. The only child is the element vector, which is null for a
        // column that is not a list.
        return child;
    }
}
