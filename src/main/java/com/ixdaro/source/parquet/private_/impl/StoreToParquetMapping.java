package com.ixdaro.source.parquet.private_.impl;

import com.ixdaro.source.parquet.api.IParquetRecordToObject;
import com.ixdaro.source.parquet.api.IStoreToParquetMapping;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.apache.avro.Schema;

/**
 * A {@link IStoreToParquetMapping} feeding store fields from named Parquet fields or from
 * calculators created with the schema of the file.
 */
public class StoreToParquetMapping implements IStoreToParquetMapping {

  /** The store name. */
  protected final String storeName;

  /** The Parquet field of each explicitly mapped store field. */
  protected final Map<String, String> mapping;

  /** The calculator factory of each calculated store field. */
  protected final Map<String, Function<Schema, ? extends IParquetRecordToObject>> fastCalculators;

  /** Whether the store fields not mapped are fed by the Parquet fields of the same name. */
  protected final boolean autocomplete;

  /**
   * Constructor.
   *
   * @param storeName The store name.
   * @param mapping The Parquet field of each explicitly mapped store field.
   * @param fastCalculators The calculator factory of each calculated store field.
   * @param autocomplete Whether the store fields not mapped are fed by the Parquet fields of the same name.
   */
  public StoreToParquetMapping(
      final String storeName,
      final Map<String, String> mapping,
      final Map<String, Function<Schema, ? extends IParquetRecordToObject>> fastCalculators,
      final boolean autocomplete) {
    this.storeName = storeName;
    this.mapping = mapping;
    this.fastCalculators = fastCalculators;
    this.autocomplete = autocomplete;
  }

  @Override
  public String getStoreName() {
    return this.storeName;
  }

  @Override
  public Collection<String> getMappedStoreFields() {
    // Explicitly mapped fields come first, then the calculated ones, each in the iteration order
    // of its map. A store field present in both maps is listed once.
    final Set<String> fields = new LinkedHashSet<>(this.mapping.keySet());
    fields.addAll(this.fastCalculators.keySet());
    return fields;
  }

  @Override
  public String getParquetFieldName(final String storeField, final Schema schema) {
    // An explicit mapping takes precedence over autocompletion, even when the file also has a
    // field of the store field's name.
    final String parquetField = this.mapping.get(storeField);
    if (parquetField != null) {
      return parquetField;
    }
    // Autocompletion only applies when the file schema has a field of exactly the store field's
    // name. Otherwise null means no Parquet field feeds this store field.
    return this.autocomplete && schema.getField(storeField) != null ? storeField : null;
  }

  @Override
  public IParquetRecordToObject getColumnCalculator(
      final String storeField, final Class<?> storeFieldType, final Schema schema) {
    final Function<Schema, ? extends IParquetRecordToObject> calculator = this.fastCalculators.get(storeField);
    // A new calculator is built from the file's schema on each call. Null means the store field is
    // not calculated.
    return calculator == null ? null : calculator.apply(schema);
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "[store=" + this.storeName + ", mapping=" + this.mapping
        + ", calculated=" + this.fastCalculators.keySet() + ", autocomplete=" + this.autocomplete + "]";
  }
}
