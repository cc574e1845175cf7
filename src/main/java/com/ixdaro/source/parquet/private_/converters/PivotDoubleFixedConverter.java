package com.ixdaro.source.parquet.private_.converters;

import com.ixdaro.source.parquet.api.IParquetParentContainer;

import org.apache.parquet.io.api.Binary;
import org.apache.parquet.io.api.PrimitiveConverter;

/**
 * This converter converts a primitive of binary type with a fixed byte size into a double array, reading the bytes
 * as consecutive double values.
 *
 */
public class PivotDoubleFixedConverter extends PrimitiveConverter {
    /**
     * The parent container to feed with double values.
     */
    protected final IParquetParentContainer parent;

    /**
     * The byte size of the values to extract.
     */
    protected final int size;

    /**
     * Constructor.
     *
     * @param parent The parent container.
     * @param fixed The byte size of the values to extract.
     */
    public PivotDoubleFixedConverter(
            IParquetParentContainer parent,
            int fixed
    ) {
        this.parent = parent;
        this.size = fixed;
    }

    /** {@inheritDoc} */
    @Override
    public void addBinary(Binary value) {
        // The count comes from the declared size, not from the value: a 16-byte size gives 2
        // doubles. The value must hold at least that many bytes, or the buffer read throws.
        double[] doubleArray = new double[size / Double.BYTES];
        value.toByteBuffer().asDoubleBuffer().get(doubleArray, 0, size / Double.BYTES);
        parent.add(doubleArray);
    }
}
