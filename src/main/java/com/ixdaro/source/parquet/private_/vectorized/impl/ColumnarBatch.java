package com.ixdaro.source.parquet.private_.vectorized.impl;

/**
 * An array of column vectors storing columnar data.
 */
public class ColumnarBatch implements AutoCloseable{
    /**
     * The number of rows in this batch.
     */
    protected int numRows;
    /**
     * The columnar data for each column.
     */
    protected ColumnVector[] columns;
    /**
     * Reused row object.
     */
    protected ColumnarBatchRow row;

    /**
     * Create a new {@link ColumnarBatch} with the specified column vector array, using 0 as number
     * of rows by default.
     *
     * @param columns An array of column vectors.
     */
    public ColumnarBatch(final ColumnVector[] columns) {
        // Starts with 0 rows, so setNumRows must be called before getRow accepts any index.
        this(columns, 0);
    }

    /**
     * Create a new {@link ColumnarBatch} with the specified column vector array and number of rows.
     *
     * @param columns An array of column vectors.
     * @param numRows The number of rows in the batch.
     */
    public ColumnarBatch(final ColumnVector[] columns, final int numRows) {
        this.columns = columns;
        this.numRows = numRows;
        // A single row object is created once and reused by every getRow call.
        this.row = new ColumnarBatchRow(columns);
    }

    @Override
    public void close() {
        // Closing the batch closes every column vector it was given.
        for (ColumnVector c: columns) {
            c.close();
        }
    }

    /**
     * Set the number of rows in this batch.
     *
     * @param numRows The number of rows in the batch representing the number of records.
     */
    public void setNumRows(int numRows) {
        // Only changes the bound used by getRow. The column vectors are not resized.
        this.numRows = numRows;
    }

    /**
     * Get the number of columns of the columnar batch.
     *
     * @return an int representing the number of columns of the columnar batch.
     */
    public int numCols() {
        return columns.length;
    }

    /**
     * Get the number of rows of the columnar batch.
     *
     * @return an int representing the number of rows of the columnar batch.
     */
    public int numRows() {
        return numRows;
    }

    /**
     * Get the columnar Vector located at the given ordinal position.
     *
     * @param ordinal The index position of the column vector.
     * @return an ColumnVector located at the given index position.
     */
    public ColumnVector column(int ordinal) {
        return columns[ordinal];
    }

    /**
     * Get the {@link ColumnarBatchRow} located at the given row index.
     * Assert that the row index is within the valid range:
     * {@code >= 0 && less than number of rows}
     *
     * @param rowId The index position of the row.
     * @return a ColumnarBatchRow object containing the row information.
     */
    public ColumnarBatchRow getRow(int rowId) {
        // The range check runs only with assertions enabled. The returned object is shared, so a
        // row obtained earlier now points at this rowId and must not be held across calls.
        assert(rowId >= 0 && rowId < numRows);
        row.rowId = rowId;
        return row;
    }
}
