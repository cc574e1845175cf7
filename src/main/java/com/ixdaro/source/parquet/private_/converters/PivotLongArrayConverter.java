package com.ixdaro.source.parquet.private_.converters;

import com.ixdaro.source.parquet.api.IParquetParentContainer;

import java.util.Arrays;

import org.apache.avro.Schema;
import org.apache.parquet.avro.AvroSchemaConverter;
import org.apache.parquet.io.api.Converter;
import org.apache.parquet.io.api.GroupConverter;

/**
 * Converter to convert a {@link Schema} with {@link Schema.Type} {@link Schema.Type#ARRAY} into a long array. No
 * constraint is assumed for the elements of the group type; any kind of {@link Schema} are supported. This converter
 * works for central repeated groups.
 *
 */
public class PivotLongArrayConverter extends GroupConverter {
    /**
     * The parent container to put the array in.
     */
    protected final IParquetParentContainer parent;

    /**
     * The converter for the array elements.
     */
    protected final Converter elementConverter;

    /**
     * The intermediate array.
     */
    protected long[] longArray;

    /**
     * The size of the last array encountered.
     */
    protected int arraySize;

    /**
     * The position in the array being filled.
     */
    protected int position;

    /**
     * Constructor.
     *
     * @param parent The parent container.
     * @param elementSchema The schema to convert.
     */
    public PivotLongArrayConverter(
            IParquetParentContainer parent,
            Schema elementSchema
    ) {
        this.parent = parent;

        // Nullable element types are unwrapped first, so a union of null and long still takes the
        // direct primitive path.
        Schema subSchema = AvroSchemaConverter.getNonNull(elementSchema.getElementType());
        IParquetParentContainer parentContainer = new IParquetParentContainer() {
            @Override
            public void addLong(long value) {
                PivotLongArrayConverter.this.addToArray(value);
            }
        };
        // Plain long elements are read directly. Other schemas go through a group converter that
        // reports one long per group.
        if (subSchema.getType().equals(Schema.Type.LONG)) {
            this.elementConverter = new PivotLongPrimitiveConverter(parentContainer);
        } else {
            this.elementConverter = new PivotLongElementConverter(parentContainer);
        }
        this.arraySize = 0;
    }

    /** {@inheritDoc} */
    @Override
    public void start() {
        // A new array for each array value, sized to the previous one's length. An array of the
        // same length then needs no growing or trimming. An array already handed to the parent is
        // never overwritten.
        this.longArray = new long[arraySize];
        position = 0;
    }

    /** {@inheritDoc} */
    @Override
    public Converter getConverter(int fieldIndex) {
        return this.elementConverter;
    }

    /** {@inheritDoc} */
    @Override
    public void end() {
        // Trims to the exact count, so the parent always receives an array whose length equals the
        // number of values. An empty group gives a zero-length array.
        if (position != arraySize) {
            arraySize = position;
            longArray = Arrays.copyOf(longArray, position);
        }
        parent.add(longArray);
    }

    /**
     * Appends a value to the intermediate array, growing it when full.
     *
     * @param value The value to append.
     */
    protected void addToArray(long value) {
        // Grows from length n to 2n+1, so capacity starting at 0 goes 1, 3, 7, 15.
        if (position == longArray.length) {
            longArray = Arrays.copyOf(longArray, position * 2 + 1);
        }
        longArray[position] = value;
        position++;
    }
}
