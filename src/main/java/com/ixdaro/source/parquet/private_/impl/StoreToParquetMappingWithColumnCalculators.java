package com.ixdaro.source.parquet.private_.impl;

import com.ixdaro.source.common.api.IColumnCalculator;
import com.ixdaro.source.common.api.impl.ColumnCalculationContext;
import com.ixdaro.source.parquet.api.IParquetRecord;
import com.ixdaro.source.parquet.api.IParquetRecordToObject;
import com.ixdaro.tech.core.internal.util.ArrayUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.apache.avro.Schema;

/**
 * A {@link IStoreToParquetMapping} implementation dealing with store fields fed with {@code
 * IColumnCalculators}, in addition to the standard Store field feeding.
 */
public class StoreToParquetMappingWithColumnCalculators extends StoreToParquetMapping {

  /**
   * Thread-local variable for the context storing the values provided to column calculators and
   * their results.
   */
  protected final ThreadLocal<ColumnCalculationContext<IParquetRecord>> threadLocalContext;
  /**
   * Thread-local counter variable used to know when all column calculators have been processed.
   */
  protected final ThreadLocal<AtomicInteger> threadLocalCounter;
  /** Thread-local tuple holding the values computed by the column calculators. */
  protected final ThreadLocal<Object[]> threadLocalTuple;
  /** The map associating a store field name to its generic calculator. */
  protected final Map<String, IColumnCalculator<IParquetRecord>> calculators;

  /**
   * Constructor.
   *
   * @param storeName The store name.
   * @param mapping The map associating a store field name to its corresponding parquet field name.
   * @param fastCalculators The map associating a store field name to its "fast" column calculator
   *     if it has one.
   * @param calculators The map associating a store field name to its generic calculator if it has
   *     one.
   * @param autocomplete Indicates if populated field mapping should be deduced for missing store to
   *     parquet field mapping.
   */
  public StoreToParquetMappingWithColumnCalculators(
      final String storeName,
      final Map<String, String> mapping,
      final Map<String, Function<Schema, ? extends IParquetRecordToObject>> fastCalculators,
      final Map<String, IColumnCalculator<IParquetRecord>> calculators,
      final boolean autocomplete) {
    super(storeName, mapping, fastCalculators, autocomplete);
    final int nbrCalcs = calculators.size();
    final Map<String, Integer> calculatorsIndices = new HashMap<>();
    final IColumnCalculator<IParquetRecord>[] ccArray = ArrayUtil.genericArray(
        IColumnCalculator.class,
        nbrCalcs
    );

    // Each calculator gets a dense index from 0 to n-1 in the map's iteration order. ccArray and
    // calculatorsIndices share that order so the context can find a calculator by store field
    // name.
    int i = 0;
    for (final Map.Entry<String, IColumnCalculator<IParquetRecord>> entry : calculators.entrySet()) {
      calculatorsIndices.put(entry.getKey(), i);
      ccArray[i] = entry.getValue();
      i++;
    }

    // The context, counter and tuple are per thread so concurrent readers never share the record
    // being computed. Each thread builds its context lazily from the same calculator array.
    this.threadLocalContext = ThreadLocal
        .withInitial(() -> new ColumnCalculationContext<>(ccArray, calculatorsIndices));
    this.threadLocalCounter = ThreadLocal.withInitial(AtomicInteger::new);
    this.threadLocalTuple = ThreadLocal.withInitial(() -> new Object[nbrCalcs]);
    this.calculators = calculators;
  }

  @Override
  public IParquetRecordToObject getColumnCalculator(
      final String storeFieldName, final Class<?> storeFieldType, final Schema schema) {
    final IColumnCalculator<IParquetRecord> calculator = this.calculators.get(storeFieldName);
    if (calculator != null) {
      final int nbrCalcs = this.calculators.size();
      return (parquetRecord, o) -> {
        final ColumnCalculationContext<IParquetRecord> context = this.threadLocalContext.get();
        final AtomicInteger counter = this.threadLocalCounter.get();
        // Assumes each record asks for every one of the n calculated fields exactly once before
        // the next record. For example, with n = 3, calls 0, 3 and 6 start a new record. A skipped
        // or repeated field shifts the reset onto the wrong call. n is at least 1 here because a
        // calculator was found.
        if (counter.getAndIncrement() % nbrCalcs == 0) {
          final Object[] tuple = this.threadLocalTuple.get();
          // Clears the values computed for the previous record so they are not returned for this
          // one.
          Arrays.fill(tuple, null);
          context.clean();
          context.set(parquetRecord, tuple);
        }
        return context.getValue(storeFieldName);
      };
    } else {
      return super.getColumnCalculator(storeFieldName, storeFieldType, schema);
    }
  }
}
