package com.ixdaro.source.parquet.private_.converters;

import com.ixdaro.source.parquet.api.IParquetParentContainer;
import com.ixdaro.source.parquet.api.IParquetRecord;

import org.apache.parquet.io.api.RecordMaterializer;

/**
 * Parent of converters for primitive and groups fields. All values are directly inserted in the
 * given materializer at index {@code parquetFieldIndex}.
 */
public class ParquetRootParentContainer implements IParquetParentContainer {
    /**
     * Record materializer to put values in.
     */
    protected final RecordMaterializer<IParquetRecord> recordMaterializer;

    /**
     * Field index in the record in which all values should be put.
     */
    protected final int parquetFieldIndex;

    /**
     * Constructor.
     *
     * @param recordMaterializer Record materializer to put values in.
     * @param parquetFieldIndex Field index in the record in which all values should be put.
     */
    public ParquetRootParentContainer(
            RecordMaterializer<IParquetRecord> recordMaterializer,
            int parquetFieldIndex) {
        this.parquetFieldIndex = parquetFieldIndex;
        this.recordMaterializer = recordMaterializer;
    }

    /** {@inheritDoc} */
    @Override
    public void add(Object value) {
        // The current record is fetched on every call, never kept. Each value lands in the record
        // the materializer holds at that moment, always at the same field index.
        recordMaterializer.getCurrentRecord().put(parquetFieldIndex, value);
    }

    /** {@inheritDoc} */
    @Override
    public void addLong(long value) {
        // The typed puts hand the primitive straight to the record, rather than passing it through
        // add as an Object.
        recordMaterializer.getCurrentRecord().putLong(parquetFieldIndex, value);
    }

    /** {@inheritDoc} */
    @Override
    public void addInt(int value) {
        recordMaterializer.getCurrentRecord().putInt(parquetFieldIndex, value);
    }

    /** {@inheritDoc} */
    @Override
    public void addDouble(double value) {
        recordMaterializer.getCurrentRecord().putDouble(parquetFieldIndex, value);
    }

    /** {@inheritDoc} */
    @Override
    public void addFloat(float value) {
        recordMaterializer.getCurrentRecord().putFloat(parquetFieldIndex, value);
    }

    /** {@inheritDoc} */
    @Override
    public void addBoolean(boolean value) {
        recordMaterializer.getCurrentRecord().putBoolean(parquetFieldIndex, value);
    }
}
