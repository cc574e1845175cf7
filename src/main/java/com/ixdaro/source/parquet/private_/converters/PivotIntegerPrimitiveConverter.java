package com.ixdaro.source.parquet.private_.converters;

import com.ixdaro.source.parquet.api.IParquetParentContainer;

import org.apache.parquet.io.api.PrimitiveConverter;

/**
 * Converter to add a primitive field value in an integer parent.
 *
 */
public class PivotIntegerPrimitiveConverter extends PrimitiveConverter {
    /**
     * The parent container to put the extracted values in.
     */
    protected final IParquetParentContainer parent;

    /**
     * Constructor.
     *
     * @param parent The parent container.
     */
    public PivotIntegerPrimitiveConverter(
            IParquetParentContainer parent
    ) {
        this.parent = parent;
    }

    /** {@inheritDoc} */
    @Override
    public void addInt(int value) {
        // Int values pass through unchanged. This class overrides no other primitive kind.
        parent.addInt(value);
    }
}
