package com.ixdaro.source.parquet.private_.converters;

import com.ixdaro.source.parquet.api.IParquetParentContainer;

import org.apache.parquet.io.api.Converter;
import org.apache.parquet.io.api.GroupConverter;

/**
 * Converter for a group type with every value of subfields being added to the same parent. Note that even though it is
 * a group type, elements are not supposed to have names thus this converter is only to have a deeper {@code GroupType}
 * in our parquet tree structure. The subfield values are converted to longs.
 *
 */
public class PivotLongElementConverter extends GroupConverter {
    /**
     * The converter for a single subfield.
     */
    protected final Converter primitiveConverter;

    /**
     * The parent container to put the element in.
     */
    protected final IParquetParentContainer parent;

    /**
     * The unique element in the group.
     */
    protected long element;

    /**
     * Constructor.
     *
     * @param parent The parent container.
     */
    public PivotLongElementConverter(IParquetParentContainer parent) {
        // Only addLong is routed here. The primitive converter widens int values to long before
        // they reach it.
        IParquetParentContainer parentContainer = new IParquetParentContainer() {
            @Override
            public void addLong(long value) {
                PivotLongElementConverter.this.setElement(value);
            }
        };
        this.primitiveConverter = new PivotLongPrimitiveConverter(parentContainer);
        this.parent = parent;
    }

    /** {@inheritDoc} */
    @Override
    public Converter getConverter(int fieldIndex) {
        return primitiveConverter;
    }

    /** {@inheritDoc} */
    @Override
    public void start() {
        // Reset for each group, so a group in which no subfield reports a value contributes 0 to
        // the parent.
        this.element = 0L;
    }

    /** {@inheritDoc} */
    @Override
    public void end() {
        // Exactly one value per group reaches the parent. If several subfields report, the last
        // one wins.
        parent.addLong(element);
    }

    /**
     * Sets the value of the extracted element.
     *
     * @param value The long value to set the element to.
     */
    protected void setElement(long value) {
        this.element = value;
    }
}
