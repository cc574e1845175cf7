package com.ixdaro.source.parquet.private_.converters;

import com.ixdaro.source.parquet.api.IParquetParentContainer;

import org.apache.parquet.io.api.Binary;
import org.apache.parquet.io.api.PrimitiveConverter;

/**
 * This converter converts a primitive of binary type into a float array, reading the bytes as consecutive double
 * values and narrowing each of them to a float.
 *
 */
public class PivotDoubleToFloatBytesConverter extends PrimitiveConverter {
    /**
     * The parent container to feed with float values.
     */
    protected final IParquetParentContainer parent;

    /**
     * Constructor.
     *
     * @param parent The parent container.
     */
    public PivotDoubleToFloatBytesConverter(
            IParquetParentContainer parent
    ) {
        this.parent = parent;
    }

    /** {@inheritDoc} */
    @Override
    public void addBinary(Binary value) {
        // Integer division drops trailing bytes that do not fill a whole double. For example, 20
        // bytes give 2 values and the last 4 bytes are ignored. An empty binary adds an empty
        // array.
        int length = value.length() / Double.BYTES;
        float[] floatArray = new float[length];
        double[] doubleArray = new double[length];
        value.toByteBuffer().asDoubleBuffer().get(doubleArray, 0, length);
        for (int i = 0; i < length; i++) {
            // The narrowing cast rounds each double to the nearest float. Magnitudes beyond the
            // float range become infinity.
            floatArray[i] = (float) doubleArray[i];
        }
        parent.add(floatArray);
    }
}
