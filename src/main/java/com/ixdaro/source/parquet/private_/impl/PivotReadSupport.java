/*
 * Turns the rows of a Parquet file into IParquetRecord objects for the Parquet reader.
 * prepareForRead converts the file schema to Avro and initializes every factory with it. The
 * materializer then gives each top-level field a converter: the first non-null one from the
 * factories in array order, or else a default converter. At the start of each row the root
 * converter creates a new ParquetRecord sized to the field count. Each field's converter passes
 * its values to a ParquetRootParentContainer built from the materializer and the field position.
 * Values of nested groups that the default converter meets are thrown away.
 */
package com.ixdaro.source.parquet.private_.impl;

import com.ixdaro.source.parquet.api.IParquetParentContainer;
import com.ixdaro.source.parquet.api.IParquetRecord;
import com.ixdaro.source.parquet.private_.IParquetConverterFactory;
import com.ixdaro.source.parquet.private_.converters.ParquetRootParentContainer;

import java.util.Arrays;
import java.util.Map;

import org.apache.avro.Schema;
import org.apache.hadoop.conf.Configuration;
import org.apache.parquet.avro.AvroSchemaConverter;
import org.apache.parquet.hadoop.api.InitContext;
import org.apache.parquet.hadoop.api.ReadSupport;
import org.apache.parquet.io.api.Binary;
import org.apache.parquet.io.api.Converter;
import org.apache.parquet.io.api.GroupConverter;
import org.apache.parquet.io.api.PrimitiveConverter;
import org.apache.parquet.io.api.RecordMaterializer;
import org.apache.parquet.schema.GroupType;
import org.apache.parquet.schema.LogicalTypeAnnotation;
import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.Type;

/**
 * Materializes the records of a Parquet file as {@link IParquetRecord}s: each top-level field is
 * converted by the converter of the first factory handling it, else as its plain value.
 */
public class PivotReadSupport extends ReadSupport<IParquetRecord> {

  /** The factories of the converters, each initialized with the schema of the file. */
  protected final IParquetConverterFactory[] factories;

  /** Container ignoring the values of the fields of groups. */
  private static final IParquetParentContainer IGNORED = new IParquetParentContainer() {
    // Every add method is an empty override, so nested values are dropped instead of reaching the
    // interface defaults that throw UnsupportedOperationException.
    @Override
    public void add(final Object value) {}

    @Override
    public void addLong(final long value) {}

    @Override
    public void addInt(final int value) {}

    @Override
    public void addDouble(final double value) {}

    @Override
    public void addFloat(final float value) {}

    @Override
    public void addBoolean(final boolean value) {}
  };

  /** @param factories The factories of the converters of the fields. */
  public PivotReadSupport(final IParquetConverterFactory... factories) {
    this.factories = factories;
  }

  @Override
  public ReadContext init(final InitContext context) {
    // Asks for the whole file schema, so every column is read and each top-level field gets a
    // converter.
    return new ReadContext(context.getFileSchema());
  }

  @Override
  public RecordMaterializer<IParquetRecord> prepareForRead(
      final Configuration configuration,
      final Map<String, String> keyValueMetaData,
      final MessageType fileSchema,
      final ReadContext readContext) {
    // Factories must be initialized before the materializer below asks them for converters.
    final Schema avroSchema = new AvroSchemaConverter().convert(fileSchema);
    for (final IParquetConverterFactory factory : this.factories) {
      factory.initialize(avroSchema);
    }
    return new PivotRecordMaterializer(fileSchema, avroSchema);
  }

  /** Materializer of the records, one new record per row. */
  protected class PivotRecordMaterializer extends RecordMaterializer<IParquetRecord> {

    private final GroupConverter root;

    private ParquetRecord current;

    protected PivotRecordMaterializer(final MessageType fileSchema, final Schema avroSchema) {
      final Converter[] converters = new Converter[fileSchema.getFieldCount()];
      for (int i = 0; i < converters.length; i++) {
        // Uses position i in both schemas, so it relies on the Avro fields keeping the Parquet
        // field order; getNonNull unwraps the union with null that an optional field becomes.
        final Schema fieldSchema = AvroSchemaConverter.getNonNull(avroSchema.getFields().get(i).schema());
        final IParquetParentContainer parent = new ParquetRootParentContainer(this, i);
        // Stops at the first factory that returns a converter: if factories[0] returns null and
        // factories[1] returns one, factories[2] is never asked.
        for (int f = 0; f < factories.length && converters[i] == null; f++) {
          converters[i] = factories[f].getConverter(parent, fieldSchema, i);
        }
        if (converters[i] == null) {
          converters[i] = defaultConverter(fileSchema.getType(i), parent);
        }
      }
      this.root = new GroupConverter() {
        @Override
        public Converter getConverter(final int fieldIndex) {
          return converters[fieldIndex];
        }

        @Override
        public void start() {
          // A new record for each row means a record handed out earlier is not overwritten by
          // later rows; a field with no value in the row stays null.
          current = new ParquetRecord(converters.length);
        }

        @Override
        public void end() {
          // the record is complete
        }
      };
    }

    @Override
    public IParquetRecord getCurrentRecord() {
      // Returns the record of the row most recently started, or null before the first row.
      return this.current;
    }

    @Override
    public GroupConverter getRootConverter() {
      return this.root;
    }
  }

  /**
   * @param type The type of a top-level field no factory converts.
   * @param parent The container of the values of the field.
   * @return a converter passing primitive values as they are (binaries as strings when annotated so),
   *     and ignoring the values of groups
   */
  protected static Converter defaultConverter(final Type type, final IParquetParentContainer parent) {
    // A group field gets a converter tree that visits every child but materializes nothing.
    if (!type.isPrimitive()) {
      final GroupType group = type.asGroupType();
      final Converter[] children = new Converter[group.getFieldCount()];
      for (int i = 0; i < children.length; i++) {
        // Children at any depth pass their values to IGNORED, not to the field's container.
        children[i] = defaultConverter(group.getType(i), IGNORED);
      }
      return new GroupConverter() {
        @Override
        public Converter getConverter(final int fieldIndex) {
          return children[fieldIndex];
        }

        @Override
        public void start() {
          // values of groups are not materialized
        }

        @Override
        public void end() {
          // values of groups are not materialized
        }
      };
    }
    final LogicalTypeAnnotation annotation = type.getLogicalTypeAnnotation();
    // Only STRING and ENUM annotations make a binary field text; any other binary is passed as its
    // raw byte array.
    final boolean text = annotation instanceof LogicalTypeAnnotation.StringLogicalTypeAnnotation
        || annotation instanceof LogicalTypeAnnotation.EnumLogicalTypeAnnotation;
    return new PrimitiveConverter() {
      @Override
      public void addBinary(final Binary value) {
        parent.add(text ? value.toStringUsingUTF8() : value.getBytes());
      }

      @Override
      public void addBoolean(final boolean value) {
        parent.addBoolean(value);
      }

      @Override
      public void addDouble(final double value) {
        parent.addDouble(value);
      }

      @Override
      public void addFloat(final float value) {
        parent.addFloat(value);
      }

      // Primitive values pass through unchanged, whatever logical type annotates them.
      @Override
      public void addInt(final int value) {
        parent.addInt(value);
      }

      @Override
      public void addLong(final long value) {
        parent.addLong(value);
      }
    };
  }

  /** A record holding the values of the top-level fields. */
  protected static class ParquetRecord implements IParquetRecord {

    /**
     * One slot per top-level field, indexed by the field's position in the file schema.
     */
    private final Object[] values;

    protected ParquetRecord(final int fieldCount) {
      this.values = new Object[fieldCount];
    }

    @Override
    public boolean isNull(final int field) {
      return this.values[field] == null;
    }

    @Override
    public Object get(final int field) {
      return this.values[field];
    }

    @Override
    public boolean getBoolean(final int field) {
      // Casts directly, so reading an absent field fails on unboxing; check isNull first.
      return (Boolean) this.values[field];
    }

    @Override
    public int getInt(final int field) {
      // Accepts any stored Number, so a field stored as a Long can also be read through getInt,
      // narrowed.
      return ((Number) this.values[field]).intValue();
    }

    @Override
    public long getLong(final int field) {
      return ((Number) this.values[field]).longValue();
    }

    @Override
    public float getFloat(final int field) {
      return ((Number) this.values[field]).floatValue();
    }

    @Override
    public double getDouble(final int field) {
      return ((Number) this.values[field]).doubleValue();
    }

    @Override
    public void put(final int field, final Object value) {
      this.values[field] = value;
    }

    @Override
    public void putBoolean(final int field, final boolean value) {
      // The primitive is boxed, so the typed getters and get see the same stored object.
      this.values[field] = value;
    }

    @Override
    public void putInt(final int field, final int value) {
      this.values[field] = value;
    }

    @Override
    public void putLong(final int field, final long value) {
      this.values[field] = value;
    }

    @Override
    public void putFloat(final int field, final float value) {
      this.values[field] = value;
    }

    @Override
    public void putDouble(final int field, final double value) {
      this.values[field] = value;
    }

    @Override
    public String toString() {
      // Prints the values in field order, null for the fields that are absent.
      return Arrays.toString(this.values);
    }
  }
}
