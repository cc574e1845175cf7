package com.ixdaro.source.parquet.private_.vectorized.impl;

/** A row of a {@link ColumnarBatch}: its position in the column vectors. */
public class ColumnarBatchRow {

    /** The column vectors of the batch. */
    protected final ColumnVector[] columns;

    /** The position of the row in the column vectors. */
    protected int rowId;

    /**
     * The row holds only a position; its values are read from the column vectors it shares with
     * the batch.
     */
    public ColumnarBatchRow(final ColumnVector[] columns) {
        this.columns = columns;
    }
}
