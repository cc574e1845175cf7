package com.ixdaro.source.parquet.private_.vectorized.impl;

import com.ixdaro.source.parquet.api.IParquetReader;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.parquet.ParquetReadOptions;
import org.apache.parquet.column.ColumnDescriptor;
import org.apache.parquet.column.ColumnReader;
import org.apache.parquet.column.impl.ColumnReaderImpl;
import org.apache.parquet.column.page.PageReadStore;
import org.apache.parquet.conf.ParquetConfiguration;
import org.apache.parquet.hadoop.ParquetFileReader;
import org.apache.parquet.hadoop.api.InitContext;
import org.apache.parquet.hadoop.api.ReadSupport;
import org.apache.parquet.hadoop.metadata.FileMetaData;
import org.apache.parquet.io.InputFile;
import org.apache.parquet.io.api.GroupConverter;
import org.apache.parquet.io.api.PrimitiveConverter;
import org.apache.parquet.io.api.RecordMaterializer;
import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.Type;

/**
 * Reads the row groups of a Parquet file column by column into {@link ColumnVector column vectors},
 * a batch of rows at a time, then gives each row to the record materializer of the read support.
 * Top-level primitive fields and lists of primitive values are read; the other groups are null.
 *
 * @param <T> the type of the records
 */
public class VectorizedParquetRecordReader<T> implements IParquetReader<T> {

    /** The maximum number of rows of a batch. */
    protected final int batchSize;

    protected ParquetFileReader fileReader;

    protected MessageType schema;

    protected RecordMaterializer<T> materializer;

    protected ColumnarBatch batch;

    /** The reader of the values of each top-level field, {@code null} for the fields not read. */
    protected ColumnReader[] columnReaders;

    /** The values of each column of the current row group not read yet. */
    protected long[] valuesLeft;

    /** The rows of the current row group not read yet. */
    protected long rowsLeftInRowGroup;

    /** The next row of the batch to give to the materializer. */
    protected int nextRow;

    /** @param batchSize The maximum number of rows of a batch. */
    public VectorizedParquetRecordReader(final int batchSize) {
        this.batchSize = batchSize;
    }

    /**
     * Opens the file and prepares the materialization of its records.
     *
     * @param file The Parquet file.
     * @param readSupport The read support materializing the records.
     * @param conf The Parquet configuration.
     */
    public void initialize(final InputFile file, final ReadSupport<T> readSupport, final ParquetConfiguration conf)
            throws IOException {
        this.fileReader = ParquetFileReader.open(file, ParquetReadOptions.builder(conf).build());
        try {
            final FileMetaData metaData = this.fileReader.getFooter().getFileMetaData();
            this.schema = metaData.getSchema();
            final Map<String, String> keyValues = metaData.getKeyValueMetaData();
            // InitContext takes a set of values per key; each key of the file has one value,
            // wrapped in a one-element set.
            final Map<String, Set<String>> keyValueSets =
                    keyValues.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> Set.of(e.getValue())));
            final ReadSupport.ReadContext context = readSupport.init(new InitContext(conf, keyValueSets, this.schema));
            // prepareForRead gets the context returned by init, so init must run first.
            this.materializer = readSupport.prepareForRead(conf, keyValues, this.schema, context);
            final ColumnVector[] vectors = new ColumnVector[this.schema.getFieldCount()];
            for (int i = 0; i < vectors.length; i++) {
                final Type type = this.schema.getType(i);
                // Only lists of a supported structure get a child vector for their elements. Other
                // groups get a plain vector and no reader, so they read as null.
                vectors[i] = new OnHeapColumnVector(type, isReadList(type)
                        ? new OnHeapColumnVector(ListUtils.extractElementTypeFromList(type, ListUtils.computeListType(type)), null)
                        : null);
            }
            this.batch = new ColumnarBatch(vectors);
        } catch (final RuntimeException e) {
            // The reader is not returned: nothing else would close its file
            this.fileReader.close();
            throw e;
        }
    }

    @Override
    public T read() throws IOException {
        // A new batch is read only once every row of the current one has been given out. Null
        // marks the end of the file.
        if (this.nextRow == this.batch.numRows() && !nextBatch()) {
            return null;
        }
        final ColumnarBatchRow row = this.batch.getRow(this.nextRow++);
        final GroupConverter root = this.materializer.getRootConverter();
        // start, then each column's converter, then end: the sequence a root converter expects for
        // one record.
        root.start();
        for (int c = 0; c < this.batch.numCols(); c++) {
            this.batch.column(c).writeToConverter(row.rowId, root.getConverter(c));
        }
        root.end();
        // The record is taken after end, once every column has been written to it.
        return this.materializer.getCurrentRecord();
    }

    @Override
    public void close() throws IOException {
        this.fileReader.close();
        // No batch when the initialization failed
        if (this.batch != null) {
            this.batch.close();
        }
    }

    /** @return whether the type is a list whose elements are read */
    private static boolean isReadList(final Type type) {
        return ListUtils.isListType(type) && ListUtils.computeListType(type) != ListUtils.ListStructure.UNSUPPORTED;
    }

    /** Reads the next batch of rows, from the next row group if needed; false at the end of the file. */
    protected boolean nextBatch() throws IOException {
        // A new row group is read only when the current one has no rows left. The readers are
        // recreated because each one is bound to the pages of its row group.
        if (this.rowsLeftInRowGroup == 0) {
            final PageReadStore rowGroup = this.fileReader.readNextRowGroup();
            if (rowGroup == null) {
                return false;
            }
            this.rowsLeftInRowGroup = rowGroup.getRowCount();
            this.columnReaders = new ColumnReader[this.schema.getFieldCount()];
            this.valuesLeft = new long[this.schema.getFieldCount()];
            // getColumns lists leaf columns, and path[0] is the name of their top-level field. A
            // primitive field or a supported list has exactly one leaf, so each read field gets
            // one reader.
            for (final ColumnDescriptor column : this.schema.getColumns()) {
                final Type type = this.schema.getType(column.getPath()[0]);
                if (type.isPrimitive() || isReadList(type)) {
                    final int field = this.schema.getFieldIndex(column.getPath()[0]);
                    this.columnReaders[field] = new ColumnReaderImpl(
                            column, rowGroup.getPageReader(column), new PrimitiveConverter() {}, null);
                    this.valuesLeft[field] = this.columnReaders[field].getTotalValueCount();
                }
            }
        }
        // With a batch size of 1000 and 2500 rows left, the batches hold 1000, 1000 and 500 rows
        // before the next row group is read.
        final int rows = (int) Math.min(this.batchSize, this.rowsLeftInRowGroup);
        // Each vector is reset and then filled with the batch's rows in order, so row r of every
        // column is at position r.
        for (int c = 0; c < this.batch.numCols(); c++) {
            final OnHeapColumnVector vector = (OnHeapColumnVector) this.batch.column(c);
            vector.reset();
            for (int r = 0; r < rows; r++) {
                readRow(c, vector);
            }
        }
        this.rowsLeftInRowGroup -= rows;
        this.batch.setNumRows(rows);
        this.nextRow = 0;
        return true;
    }

    /** Appends the value of the next row of a column to its vector. */
    protected void readRow(final int column, final OnHeapColumnVector vector) {
        final ColumnReader reader = this.columnReaders[column];
        if (reader == null) {
            vector.append(null);
        } else if (vector.child == null) {
            vector.append(readValue(column));
        } else {
            // Definition level of a present list: below it the list is null, at it the list is empty
            final int listDefinition = this.schema.getMaxDefinitionLevel(this.schema.getFieldName(column));
            final int definition = reader.getCurrentDefinitionLevel();
            if (definition < listDefinition) {
                // A null list is a single entry with no element, which still has to be consumed.
                readValue(column);
                vector.append(null);
                return;
            }
            int length = 0;
            if (definition == listDefinition) {
                // An empty list is also a single entry, consumed without adding an element.
                readValue(column);
            } else {
                // A repetition level of 0 starts the next row, so elements are read until one
                // appears. Elements [1, 2, 3] come with repetition levels 0, 1, 1. The valuesLeft
                // check stops at the end of the column, where there is no current value.
                do {
                    vector.child.append(readValue(column));
                    length++;
                } while (this.valuesLeft[column] > 0 && reader.getCurrentRepetitionLevel() > 0);
            }
            // Appended after its elements so that the slice ends at them.
            vector.appendArray(length);
        }
    }

    /** Reads the current value of a column, {@code null} if not defined, and moves to the next one. */
    private Object readValue(final int column) {
        final ColumnReader reader = this.columnReaders[column];
        final ColumnDescriptor descriptor = reader.getDescriptor();
        Object value = null;
        // Below the maximum definition level the value, or the list element, is null.
        if (reader.getCurrentDefinitionLevel() == descriptor.getMaxDefinitionLevel()) {
            value = switch (descriptor.getPrimitiveType().getPrimitiveTypeName()) {
                case INT32 -> reader.getInteger();
                case INT64 -> reader.getLong();
                case FLOAT -> reader.getFloat();
                case DOUBLE -> reader.getDouble();
                case BOOLEAN -> reader.getBoolean();
                // The copy keeps the binary's bytes valid after the reader moves to later values.
                default -> reader.getBinary().copy();
            };
        }
        // The reader moves on whether or not the value was defined, and valuesLeft counts every
        // entry, null ones included.
        reader.consume();
        this.valuesLeft[column]--;
        return value;
    }
}
