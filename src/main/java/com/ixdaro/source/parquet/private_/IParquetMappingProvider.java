package com.ixdaro.source.parquet.private_;

import com.ixdaro.source.parquet.api.IParquetRecordToObject;
import com.ixdaro.tech.records.api.IRecordReader;

/**
 * Provides fields and functions to interpret them in a {@link org.apache.parquet.avro.AvroParquetReader}.
 */
public interface IParquetMappingProvider {

    /**
     * Number of fields described. The index and column arguments of the methods below refer to
     * these fields.
     */
    int getNumberOfFields();

    /**
     * Returns the data type of the {@code index}th field of the store.
     *
     * @param index The index of the field
     */
    int getDatastoreFieldType(int index);

    /**
     * Returns the functions to compute the value of {@code column}.
     *
     * @param column The index of the field
     */
    IParquetRecordToObject getColumnCalculator(int column);

    /**
     * Returns the record reader for default values of the store.
     *
     * @return the record reader for default values of the store
     */
    IRecordReader getDefaultValuesRecord();

    /**
     * Name of the store these fields are mapped to.
     */
    String getStoreName();
}
