package com.ixdaro.source.parquet.private_.converters;

import com.ixdaro.source.parquet.api.IParquetParentContainer;

import org.apache.parquet.io.api.Converter;
import org.apache.parquet.io.api.GroupConverter;

/**
 * Converter for a group type with every value of subfields being added to the same parent. Note that even though it is
 * a group type, elements are not supposed to have names thus this converter is only to have a deeper {@code GroupType}
 * in our parquet tree structure. The subfield values are converted to doubles.
 *
 */
public class PivotDoubleElementConverter extends GroupConverter {
    /**
     * The parent container to put the element in.
     */
    protected final IParquetParentContainer parent;

    /**
     * The converter for a single subfield.
     */
    protected final Converter primitiveConverter;

    /**
     * The unique element in the group.
     */
    protected double element;

    /**
     * Constructor.
     *
     * @param parent The parent container.
     */
    public PivotDoubleElementConverter(IParquetParentContainer parent) {
        // Only addDouble is routed here. The primitive converter widens int, long and float values
        // before they reach it.
        this.primitiveConverter = new PivotDoublePrimitiveConverter(new IParquetParentContainer() {
            @Override
            public void addDouble(double value) {
                PivotDoubleElementConverter.this.setElement(value);
            }
        });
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
        this.element = 0;
    }

    /** {@inheritDoc} */
    @Override
    public void end() {
        // Exactly one value per group reaches the parent. If several subfields report, the last
        // one wins.
        parent.addDouble(element);
    }

    /**
     * Sets the value of the extracted element.
     *
     * @param value The double value to set the element to.
     */
    protected void setElement(double value) {
        this.element = value;
    }
}
