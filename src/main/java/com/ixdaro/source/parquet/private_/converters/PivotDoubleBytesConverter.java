package com.ixdaro.source.parquet.private_.converters;

import com.ixdaro.source.parquet.api.IParquetParentContainer;

import org.apache.parquet.io.api.Binary;
import org.apache.parquet.io.api.PrimitiveConverter;

/**
 * This converter converts a primitive of binary type into a double array, reading the bytes as consecutive
 * double values.
 *
 */
public class PivotDoubleBytesConverter extends PrimitiveConverter {
    /**
     * The parent container to feed with double values.
     */
    protected final IParquetParentContainer parent;

    /**
     * Constructor.
     *
     * @param parent The parent container.
     */
    public PivotDoubleBytesConverter(
            IParquetParentContainer parent
    ) {
        this.parent = parent;
    }

    /** {@inheritDoc} */
    @Override
    public void addBinary(Binary value) {
        // One double per 8 bytes. Bytes past the last whole double are not read: 20 bytes give 2
        // values, and an empty binary gives an empty array.
        double[] doubleArray = new double[value.length() / Double.BYTES];
        value.toByteBuffer().asDoubleBuffer().get(doubleArray, 0, value.length() / Double.BYTES);
        parent.add(doubleArray);
    }
}
