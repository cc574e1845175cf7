package com.ixdaro.source.parquet.private_.converters;

import com.ixdaro.source.parquet.api.IParquetParentContainer;

import java.util.Arrays;

import org.apache.avro.Schema;
import org.apache.parquet.avro.AvroSchemaConverter;
import org.apache.parquet.io.api.Converter;
import org.apache.parquet.io.api.GroupConverter;

/**
 * Converter to convert a {@link Schema} with {@link Schema.Type} {@link Schema.Type#ARRAY} into a string array. No
 * constraint is assumed for the elements of the group type; any kind of {@link Schema} are supported. This converter
 * works for central repeated groups.
 *
 */
public class PivotStringArrayConverter extends GroupConverter {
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
    protected String[] stringArray;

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
    public PivotStringArrayConverter(
            IParquetParentContainer parent,
            Schema elementSchema
    ) {
        this.parent = parent;

        // Nullable element types are unwrapped first, so a union of null and string still takes
        // the direct primitive path.
        Schema subSchema = AvroSchemaConverter.getNonNull(elementSchema.getElementType());
        // Plain string elements are read directly. Other schemas go through a group converter
        // expected to report one string per group.
        if (subSchema.getType().equals(Schema.Type.STRING)) {
            this.elementConverter = new PivotStringPrimitiveConverter(new IParquetParentContainer() {
                @Override
                public void add(Object value) {
                    // Values arrive through add as Object. Anything that is not a String fails
                    // here with a ClassCastException.
                    PivotStringArrayConverter.this.addToArray((String) value);
                }
            });
        } else {
            this.elementConverter = new PivotStringElementConverter(new IParquetParentContainer() {
                @Override
                public void add(Object value) {
                    PivotStringArrayConverter.this.addToArray((String) value);
                }
            });
        }
        this.arraySize = 0;
    }

    /** {@inheritDoc} */
    @Override
    public void start() {
        // A new array for each array value, sized to the previous one's length. An array of the
        // same length then needs no growing or trimming. An array already handed to the parent is
        // never overwritten.
        this.stringArray = new String[arraySize];
        position = 0;
    }

    /** {@inheritDoc} */
    @Override
    public Converter getConverter(int fieldIndex) {
        // Every subfield feeds the same element converter, so all values go into one array in
        // arrival order.
        return this.elementConverter;
    }

    /** {@inheritDoc} */
    @Override
    public void end() {
        // Trims to the exact count, so the parent always receives an array whose length equals the
        // number of values. An empty group gives a zero-length array.
        if (position != arraySize) {
            arraySize = position;
            stringArray = Arrays.copyOf(stringArray, position);
        }
        parent.add(stringArray);
    }

    /**
     * Appends a value to the intermediate array, growing it when full.
     *
     * @param value The value to append.
     */
    protected void addToArray(String value) {
        // Grows from length n to 2n+1, so capacity starting at 0 goes 1, 3, 7, 15.
        if (position == stringArray.length) {
            stringArray = Arrays.copyOf(stringArray, position * 2 + 1);
        }
        stringArray[position] = value;
        position++;
    }
}
