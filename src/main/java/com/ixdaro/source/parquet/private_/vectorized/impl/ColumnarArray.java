package com.ixdaro.source.parquet.private_.vectorized.impl;

import org.apache.parquet.io.api.Binary;

/** The elements of one list value: a slice of the column vector of the elements. */
public class ColumnarArray {

    /** The vector of the elements of all the lists. */
    protected final ColumnVector data;

    /** The position of the first element of this list. */
    protected final int offset;

    /** The number of elements of this list. */
    protected final int length;

    /**
     * The list covers positions offset to offset + length - 1 of data. Ordinals are relative to
     * offset and are expected in [0, length): with offset 5 and length 3, ordinal 2 reads position
     * 7.
     */
    public ColumnarArray(final ColumnVector data, final int offset, final int length) {
        this.data = data;
        this.offset = offset;
        this.length = length;
    }

    public int numElements() {
        return length;
    }

    public boolean isNullAt(final int ordinal) {
        return data.isNullAt(offset + ordinal);
    }

    public boolean getBoolean(final int ordinal) {
        return data.getBoolean(offset + ordinal);
    }

    public int getInt(final int ordinal) {
        return data.getInt(offset + ordinal);
    }

    public long getLong(final int ordinal) {
        return data.getLong(offset + ordinal);
    }

    public float getFloat(final int ordinal) {
        return data.getFloat(offset + ordinal);
    }

    public double getDouble(final int ordinal) {
        return data.getDouble(offset + ordinal);
    }

    public Binary getBinary(final int ordinal) {
        return data.getBinary(offset + ordinal);
    }
}
