/*
 * Collects, for one store, how each store field gets its value from a Parquet record, then hands
 * the result to StoreToParquetMappingWithColumnCalculators. The builder implements every stage
 * interface and each step returns itself, so the fluent chain is just method calls on one object.
 * A field is fed in one of three ways: a plain Parquet field name, a schema-bound extractor kept
 * in fastCalculators, or a legacy column calculator. The expected order is onStore, then per field
 * feedStoreField followed by exactly one feeding step, and finally build. The currentStoreField
 * and currentParquetField fields carry the field being fed from one step to the next.
 */
package com.ixdaro.source.parquet.private_.impl;

import static java.util.Objects.requireNonNull;

import com.ixdaro.source.common.api.IColumnCalculator;
import com.ixdaro.source.parquet.api.IParquetRecord;
import com.ixdaro.source.parquet.api.IParquetRecordToObject;
import com.ixdaro.source.parquet.api.IStoreToParquetMapping;
import com.ixdaro.source.parquet.api.IStoreToParquetMappingBuilder;
import com.ixdaro.tech.core.api.exceptions.ConfigurationException;
import com.ixdaro.tech.core.api.function.FloatUnaryOperator;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.DoubleUnaryOperator;
import java.util.function.Function;
import java.util.function.IntUnaryOperator;
import java.util.function.LongUnaryOperator;

import org.apache.avro.Schema;

/**
 * Default implementation of a {@link IStoreToParquetMappingBuilder} building a {@link
 * IStoreToParquetMapping}.
 */
@SuppressWarnings("deprecation")
public class StoreToParquetMappingBuilder
    implements IStoreToParquetMappingBuilder,
    IStoreToParquetMappingBuilder.INamedStoreToParquetMappingBuilder,
    IStoreToParquetMappingBuilder.IStoreFeedingBuilder,
    IStoreToParquetMappingBuilder.IColumnCalculatorBuilder,
    IStoreToParquetMappingBuilder.ISingleFieldColumnCalculatorBuilder {

  /** The store name. */
  protected String storeName;

  /** The current store field being fed. */
  protected String currentStoreField;

  /** The current parquet field mapped to the current store field. */
  protected String currentParquetField;

  /** Indicate if the builder should complete its store -> parquet field mapping. */
  protected boolean autocomplete = true;

  /** A map associating a store field name to its corresponding parquet field name. */
  protected final Map<String, String> storeToParquetMapping = new HashMap<>();

  /**
   * A map associating a store field name to its "fast" column calculator if it has one (i.e., a
   * function capable of retrieving the store field value from a {@link IParquetRecord} directly).
   */
  protected final Map<String, Function<Schema, ? extends IParquetRecordToObject>>
      fastCalculators = new HashMap<>();

  /**
   * A map associating a store field name to its generic calculator if it has one (i.e., a column
   * calculator taking as input tuple of values, in a {@link IParquetRecord}).
   */
  protected final Map<String, IColumnCalculator<IParquetRecord>>
      calculators = new HashMap<>();

  @Override
  public INamedStoreToParquetMappingBuilder onStore(final String storeName) {
    // A null name is rejected here. build rejects it again with "No store name" in case onStore
    // was never called.
    this.storeName = requireNonNull(storeName);
    return this;
  }

  @Override
  public IStoreFeedingBuilder feedStoreField(final String field) {
    // All three maps are checked, so a field fed by any route cannot be fed again; map* calls fill
    // both storeToParquetMapping and fastCalculators, and either entry blocks a second feeding.
    requireNonNull(field);
    if (this.storeToParquetMapping.containsKey(field)
        || this.fastCalculators.containsKey(field)
        || this.calculators.containsKey(field)) {
      throw new ConfigurationException(
          "Field '" + field + "' is already fed.",
          "Remove its previously defined feeding."
      );
    }
    // Every feeding step below reads this value, so feedStoreField must come before them.
    this.currentStoreField = field;
    return this;
  }

  @Override
  public INamedStoreToParquetMappingBuilder withParquetField(final String parquetFieldName) {
    // The Parquet name is stored unchecked; it is not checked for null here.
    this.storeToParquetMapping.put(this.currentStoreField, parquetFieldName);
    return this;
  }

  @Override
  public INamedStoreToParquetMappingBuilder withLegacyColumnCalculator(
      final IColumnCalculator<IParquetRecord> columnCalculator) {
    requireNonNull(columnCalculator);
    final String ccFieldName = columnCalculator.getColumnName();
    // A calculator with a null column name is accepted, and so is one whose name equals the fed
    // field. For example, a calculator named "price" used to feed "qty" is rejected.
    if (ccFieldName != null && !this.currentStoreField.equals(ccFieldName)) {
      throw new ConfigurationException(
          "The calculated column '"
              + columnCalculator
              + "' was named '"
              + ccFieldName
              + "' while the builder asks it to feed the field '"
              + this.currentStoreField
              + "'.",
          "Either set the column name to null, or to the same value as the store field being fed.");
    }
    this.calculators.put(this.currentStoreField, columnCalculator);
    return this;
  }

  @Override
  public INamedStoreToParquetMappingBuilder mapToObject(
      final Function<Schema, ? extends IParquetRecordToObject> columnCalculator) {
    requireNonNull(columnCalculator);
    // The factory receives the Avro schema later, so field lookups can be resolved per schema
    // rather than per record.
    this.fastCalculators.put(this.currentStoreField, columnCalculator);
    return this;
  }

  @Override
  public IColumnCalculatorBuilder withColumnCalculator() {
    // Only switches to the calculator stage interface; no state changes.
    return this;
  }

  @Override
  public INamedStoreToParquetMappingBuilder disableAutoComplete() {
    // The flag reaches the mapping through build; it stays true unless this is called.
    this.autocomplete = false;
    return this;
  }

  @Override
  public IStoreToParquetMapping build() {
    // The builder's own map instances are passed; build makes no copy of them itself.
    return new StoreToParquetMappingWithColumnCalculators(
        requireNonNull(this.storeName, "No store name"),
        this.storeToParquetMapping,
        this.fastCalculators,
        this.calculators,
        this.autocomplete
    );
  }

  @Override
  public ISingleFieldColumnCalculatorBuilder fromSingleParquetField(
      final String parquetFieldName) {
    // Remembered until the next map* call; it is not null-checked here.
    this.currentParquetField = parquetFieldName;
    return this;
  }

  @Override
  public <T> INamedStoreToParquetMappingBuilder map(final Function<T, ?> columnCalculator) {
    requireNonNull(columnCalculator);
    this.storeToParquetMapping.put(this.currentStoreField, this.currentParquetField);
    // The field name is copied to a local so that the lambda keeps this value even if a later
    // fromSingleParquetField changes currentParquetField.
    final String field = this.currentParquetField;
    return mapToObject((final Schema schema) -> {
      // The column index is looked up once per schema. The per-record function then reads by index
      // only.
      final int index = IStoreToParquetMapping.getIndexOfFieldNamed(field, schema);
      return (IParquetRecordToObject) (final IParquetRecord r, final Object def) -> {
        // A null Parquet value returns the caller's default without invoking the calculator.
        if (r.isNull(index)) {
          return def;
        } else {
          // The cast to T is unchecked, so a wrong T surfaces only when the function uses the
          // value.
          return columnCalculator.apply((T) r.get(index));
        }
      };
    });
  }

  @Override
  public INamedStoreToParquetMappingBuilder mapDouble(final DoubleUnaryOperator columnCalculator) {
    requireNonNull(columnCalculator);
    this.storeToParquetMapping.put(this.currentStoreField, this.currentParquetField);
    final String field = this.currentParquetField;
    return mapToDouble((final Schema schema) -> {
      final int index =
          IStoreToParquetMapping.getIndexOfFieldNamed(field, schema);
      return (final IParquetRecord r, final double def) -> {
        if (r.isNull(index)) {
          return def;
        } else {
          // Non-null values are read as double and passed through the operator. For example, v ->
          // v * 100 turns 0.25 into 25.0.
          return columnCalculator.applyAsDouble(r.getDouble(index));
        }
      };
    });
  }

  @Override
  public INamedStoreToParquetMappingBuilder mapFloat(final FloatUnaryOperator columnCalculator) {
    requireNonNull(columnCalculator);
    this.storeToParquetMapping.put(this.currentStoreField, this.currentParquetField);
    final String field = this.currentParquetField;
    return mapToFloat((final Schema schema) -> {
      final int index =
          IStoreToParquetMapping.getIndexOfFieldNamed(field, schema);
      return (final IParquetRecord r, final float def) -> {
        if (r.isNull(index)) {
          return def;
        } else {
          // Same pattern as mapDouble, using the float accessor and operator.
          return columnCalculator.applyAsFloat(r.getFloat(index));
        }
      };
    });
  }

  @Override
  public INamedStoreToParquetMappingBuilder mapLong(final LongUnaryOperator columnCalculator) {
    requireNonNull(columnCalculator);
    this.storeToParquetMapping.put(this.currentStoreField, this.currentParquetField);
    final String field = this.currentParquetField;
    return mapToLong((final Schema schema) -> {
      final int index =
          IStoreToParquetMapping.getIndexOfFieldNamed(field, schema);
      return (final IParquetRecord r, final long def) -> {
        if (r.isNull(index)) {
          return def;
        } else {
          // Same pattern as mapDouble, using the long accessor and operator.
          return columnCalculator.applyAsLong(r.getLong(index));
        }
      };
    });
  }

  @Override
  public INamedStoreToParquetMappingBuilder mapInt(final IntUnaryOperator columnCalculator) {
    requireNonNull(columnCalculator);
    this.storeToParquetMapping.put(this.currentStoreField, this.currentParquetField);
    final String field = this.currentParquetField;
    return mapToInt((final Schema schema) -> {
      final int index =
          IStoreToParquetMapping.getIndexOfFieldNamed(field, schema);
      return (final IParquetRecord r, final int def) -> {
        if (r.isNull(index)) {
          return def;
        } else {
          // Same pattern as mapDouble, using the int accessor and operator.
          return columnCalculator.applyAsInt(r.getInt(index));
        }
      };
    });
  }

  @Override
  public <ParquetT> INamedStoreToParquetMappingBuilder mapNullable(
      final BiFunction<ParquetT, Object, ?> columnCalculator) {
    requireNonNull(columnCalculator);
    this.storeToParquetMapping.put(this.currentStoreField, this.currentParquetField);
    final String field = this.currentParquetField;
    return mapToObject((final Schema schema) -> {
      final int index =
          IStoreToParquetMapping.getIndexOfFieldNamed(field, schema);
      // Unlike map, there is no null check. The raw value, possibly null, and the default both go
      // to the BiFunction, which decides what a null yields.
      return (IParquetRecordToObject) (final IParquetRecord r, final Object def) -> columnCalculator
          .apply((ParquetT) r.get(index), def);
    });
  }
}
