/*
 * Gives read access to one column's values by row index, with null tracking and typed getters
 * supplied by subclasses. The base class adds bulk getters that loop over the single-value
 * getters. It also adds writeToConverter, which replays one row's value into Parquet's converter
 * API. That method dispatches on the column's Parquet type: primitives map to the matching add
 * call, and list columns go through the two-level or three-level list writers chosen by ListUtils.
 * A null row, and a null list element, lead to no add call for that value.
 */
package com.ixdaro.source.parquet.private_.vectorized.impl;

import com.ixdaro.tech.core.api.exceptions.service.BadArgumentException;

import org.apache.parquet.io.api.Binary;
import org.apache.parquet.io.api.Converter;
import org.apache.parquet.io.api.GroupConverter;
import org.apache.parquet.io.api.PrimitiveConverter;
import org.apache.parquet.schema.PrimitiveType;
import org.apache.parquet.schema.Type;

public abstract class ColumnVector implements AutoCloseable {

    /**
     * Data type of this column.
     */
    protected Type type;

    /**
     * The stored type drives every dispatch in writeToConverter.
     */
    protected ColumnVector(final Type type) {
        this.type = type;
    }

    /**
     * @return the data type of this column vector, which can either be primitive or a list
     */
    public Type dataType() {
        return type;
    }

    /**
     * Narrows AutoCloseable.close so that callers need not handle a checked exception.
     */
    public abstract void close();

    /**
     * @return Returns true if any null values are set. If false, calls to isNullAt() can be skipped.
     */
    public abstract boolean hasNull();

    public abstract int numNulls();

    /**
     * writeToConverter checks this before calling any getter for the row.
     */
    public abstract boolean isNullAt(int rowId);

    // Returns the value for rowId.
    public abstract boolean getBoolean(int rowId);

    // Returns count values of booleans into a boolean[], starting at rowId.
    public boolean[] getBooleans(int rowId, int count) {
        // Element i is getBoolean(rowId + i). For example, rowId 5 with count 3 reads rows 5, 6
        // and 7. There is no range check here, and a negative count fails when the array is
        // created. The other bulk getters below follow the same scheme.
        boolean[] res = new boolean[count];
        for (int i = 0; i < count; i++) {
            res[i] = getBoolean(rowId + i);
        }
        return res;
    }

    public abstract byte getByte(int rowId);

    // Returns count values of bytes into a byte[], starting at rowId.
    public byte[] getBytes(int rowId, int count) {
        byte[] res = new byte[count];
        for (int i = 0; i < count; i++) {
            res[i] = getByte(rowId + i);
        }
        return res;
    }

    public abstract short getShort(int rowId);

    // Returns count values of shorts into a short[], starting at rowId.
    public short[] getShorts(int rowId, int count) {
        short[] res = new short[count];
        for (int i = 0; i < count; i++) {
            res[i] = getShort(rowId + i);
        }
        return res;
    }

    public abstract int getInt(int rowId);

    // Returns count values of ints into a int[], starting at rowId.
    public int[] getInts(int rowId, int count) {
        int[] res = new int[count];
        for (int i = 0; i < count; i++) {
            res[i] = getInt(rowId + i);
        }
        return res;
    }

    public abstract long getLong(int rowId);

    // Returns count values of longs into a long[], starting at rowId.
    public long[] getLongs(int rowId, int count) {
        long[] res = new long[count];
        for (int i = 0; i < count; i++) {
            res[i] = getLong(rowId + i);
        }
        return res;
    }

    public abstract float getFloat(int rowId);

    // Returns count values of float into a float[], starting at rowId.
    public float[] getFloats(int rowId, int count) {
        float[] res = new float[count];
        for (int i = 0; i < count; i++) {
            res[i] = getFloat(rowId + i);
        }
        return res;
    }

    public abstract double getDouble(int rowId);

    // Returns count values of doubles into a double[], starting at rowId.
    public double[] getDoubles(int rowId, int count) {
        double[] res = new double[count];
        for (int i = 0; i < count; i++) {
            res[i] = getDouble(rowId + i);
        }
        return res;
    }

    /**
     * writeToConverter uses this for list-typed columns.
     */
    public abstract ColumnarArray getArray(int rowId);

    public abstract String getString(int rowId);

    public abstract Binary getBinary(int rowId);

    public abstract ColumnVector getChild(int ordinal);

    /**
     * @param converter Converter to populate with value at this rowId
     */
    public void writeToConverter(int rowId, Converter converter) {
        // A null row produces no converter call at all, so the value is simply absent from the
        // output.
        if (isNullAt(rowId)) {
            return;
        }
        Type dataType = dataType();

        if (dataType.isPrimitive()) {
            writePrimitiveToConverter(rowId, type.asPrimitiveType(), converter.asPrimitiveConverter());
        } else if (ListUtils.isListType(dataType)) {
            writeArrayToConverter(type, converter, getArray(rowId));
        }
    }

    protected void writePrimitiveToConverter(int rowId, PrimitiveType type, PrimitiveConverter converter){
        // Each physical primitive type maps to its add call. Types without a case here, such as
        // INT96, throw.
        switch (type.getPrimitiveTypeName()) {
            case INT32:
                converter.addInt(getInt(rowId));
                break;
            case INT64:
                converter.addLong(getLong(rowId));
                break;
            case FLOAT:
                converter.addFloat(getFloat(rowId));
                break;
            case DOUBLE:
                converter.addDouble(getDouble(rowId));
                break;
            case BOOLEAN:
                converter.addBoolean(getBoolean(rowId));
                break;
            case BINARY:
                converter.addBinary(getBinary(rowId));
                break;
            case FIXED_LEN_BYTE_ARRAY:
                // Only the first getTypeLength() bytes are passed. For example, with a declared
                // length of 16, bytes 0 to 15 of the stored binary are sent.
                converter.addBinary(getBinary(rowId).slice(0, type.getTypeLength()));
                break;
            default:
                throw new UnsupportedOperationException("Unsupported type " + type.getName());
        }
    }

    protected void writeArrayToConverter(Type type, Converter converter, ColumnarArray array){
        // The list layout decides how many group levels sit between the root converter and the
        // element converter.
        switch (ListUtils.computeListType(type)) {
            case THREE_LEVEL:
                // Three-level layout: the root group holds a repeated group at child 0, which
                // holds the element primitive at its child 0.
                GroupConverter root = converter.asGroupConverter();
                GroupConverter inner = root.getConverter(0).asGroupConverter();
                PrimitiveConverter primitiveConverter = inner.getConverter(0).asPrimitiveConverter();
                PrimitiveType elementType = ListUtils.extractElementTypeFromList(type, ListUtils.ListStructure.THREE_LEVEL);

                // root.start and root.end bracket the whole list. The element writer opens and
                // closes the inner group once per element.
                root.start();
                writeThreeLevelList(elementType, inner, primitiveConverter, array);
                root.end();
                break;
            case TWO_LEVEL:
                // Two-level layout: the repeated primitive sits directly under the root at child
                // 0.
                root = converter.asGroupConverter();
                primitiveConverter = root.getConverter(0).asPrimitiveConverter();
                elementType = ListUtils.extractElementTypeFromList(type, ListUtils.ListStructure.TWO_LEVEL);

                root.start();
                writeTwoLevelList(elementType, primitiveConverter, array);
                root.end();
                break;
            default:
                // Any list structure other than these two is rejected.
                throw new BadArgumentException("Invalid array schema");
        }
    }

    protected void writeThreeLevelList(
        PrimitiveType elementType,
        GroupConverter innerConverter,
        PrimitiveConverter primitiveConverter,
        ColumnarArray array
    ){
        switch (elementType.getPrimitiveTypeName()) {
            case INT32:
                for (int i = 0; i < array.numElements(); i++) {
                    // The inner group is started and ended even for a null element, so the element
                    // keeps its slot. For example, [1, null, 3] gives three inner groups but only
                    // two addInt calls.
                    innerConverter.start();
                    if (!array.isNullAt(i)) {
                        primitiveConverter.addInt(array.getInt(i));
                    }
                    innerConverter.end();
                }
                break;
            case INT64:
                for (int i = 0; i < array.numElements(); i++) {
                    innerConverter.start();
                    if (!array.isNullAt(i)) {
                        primitiveConverter.addLong(array.getLong(i));
                    }
                    innerConverter.end();
                }
                break;
            case FLOAT:
                for (int i = 0; i < array.numElements(); i++) {
                    innerConverter.start();
                    if (!array.isNullAt(i)) {
                        primitiveConverter.addFloat(array.getFloat(i));
                    }
                    innerConverter.end();
                }
                break;
            case DOUBLE:
                for (int i = 0; i < array.numElements(); i++) {
                    innerConverter.start();
                    if (!array.isNullAt(i)) {
                        primitiveConverter.addDouble(array.getDouble(i));
                    }
                    innerConverter.end();
                }
                break;
            case BOOLEAN:
                for (int i = 0; i < array.numElements(); i++) {
                    innerConverter.start();
                    if (!array.isNullAt(i)) {
                        primitiveConverter.addBoolean(array.getBoolean(i));
                    }
                    innerConverter.end();
                }
                break;
            case BINARY:
                for (int i = 0; i < array.numElements(); i++) {
                    innerConverter.start();
                    if (!array.isNullAt(i)) {
                        primitiveConverter.addBinary(array.getBinary(i));
                    }
                    innerConverter.end();
                }
                break;
            case FIXED_LEN_BYTE_ARRAY:
                for (int i = 0; i < array.numElements(); i++) {
                    innerConverter.start();
                    if (!array.isNullAt(i)) {
                        primitiveConverter.addBinary(array.getBinary(i).slice(0, elementType.getTypeLength()));
                    }
                    innerConverter.end();
                }
                break;
            // Element types without a case produce a started and ended root with no elements.
            default:
                break;
        }

    }

    protected void writeTwoLevelList(PrimitiveType elementType, PrimitiveConverter primitiveConverter, ColumnarArray array) {
        switch (elementType.getPrimitiveTypeName()) {
            case INT32:
                for (int i = 0; i < array.numElements(); i++) {
                    // With no inner group, a null element leaves no trace. For example, [1, null,
                    // 3] emits only 1 and 3.
                    if (!array.isNullAt(i)) {
                        primitiveConverter.addInt(array.getInt(i));
                    }

                }

                break;
            case INT64:
                for (int i = 0; i < array.numElements(); i++) {
                    if (!array.isNullAt(i)) {
                        primitiveConverter.addLong(array.getLong(i));
                    }
                }
                break;
            case FLOAT:
                for (int i = 0; i < array.numElements(); i++) {
                    if (!array.isNullAt(i)) {
                        primitiveConverter.addFloat(array.getFloat(i));
                    }
                }
                break;
            case DOUBLE:
                for (int i = 0; i < array.numElements(); i++) {
                    if (!array.isNullAt(i)) {
                        primitiveConverter.addDouble(array.getDouble(i));
                    }
                }
                break;
            case BOOLEAN:

                for (int i = 0; i < array.numElements(); i++) {
                    if (!array.isNullAt(i)) {
                        primitiveConverter.addBoolean(array.getBoolean(i));
                    }
                }
                break;
            case BINARY:
                for (int i = 0; i < array.numElements(); i++) {
                    if (!array.isNullAt(i)) {
                        primitiveConverter.addBinary(array.getBinary(i));
                    }
                }
                break;
            case FIXED_LEN_BYTE_ARRAY:
                for (int i = 0; i < array.numElements(); i++) {
                    if (!array.isNullAt(i)) {
                        // As with primitive columns, each fixed-length element is cut to the
                        // declared type length.
                        primitiveConverter.addBinary(array.getBinary(i).slice(0, elementType.getTypeLength()));
                    }
                }
                break;
            default:
                break;
        }

    }
}
