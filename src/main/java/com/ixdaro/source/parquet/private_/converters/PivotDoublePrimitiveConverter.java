package com.ixdaro.source.parquet.private_.converters;

import com.ixdaro.source.parquet.api.IParquetParentContainer;

import org.apache.parquet.io.api.PrimitiveConverter;

/**
 * Converter to add a primitive field value in a double parent.
 *
 */
public class PivotDoublePrimitiveConverter extends PrimitiveConverter {
    /**
     * The parent container to put the extracted values in.
     */
    protected final IParquetParentContainer parent;

    /**
     * Constructor.
     *
     * @param parent The parent container.
     */
    public PivotDoublePrimitiveConverter(IParquetParentContainer parent) {
        this.parent = parent;
    }

    /** {@inheritDoc} */
    @Override
    public void addInt(int value) {
        // Int values widen to double exactly.
        parent.addDouble(value);
    }

    /** {@inheritDoc} */
    @Override
    public void addLong(long value) {
        // Longs larger than 2^53 in magnitude may round: 9007199254740993 becomes
        // 9007199254740992.
        parent.addDouble(value);
    }

    /** {@inheritDoc} */
    @Override
    public void addFloat(float value) {
        // Float to double widening is exact.
        parent.addDouble(value);
    }

    /** {@inheritDoc} */
    @Override
    public void addDouble(double value) {
        parent.addDouble(value);
    }
}
