/*
 * Publishes tuples into a set of target stores, either removing them by key or adding them after
 * adapting each tuple to the store's current format. The constructor records each target store's
 * format as a baseline. On each add publication, the current head epoch id selects a per-store
 * transformer map, built once per epoch by comparing the baseline with the formats current at that
 * moment. Maps are cached in a concurrent map filled under a synchronized double check. preProcess
 * and postProcess pass tuples through unchanged and can be overridden to run before and after the
 * transformation.
 */
package com.ixdaro.source.common.api.impl;

import com.ixdaro.database.datastore.api.IDatastore;
import com.ixdaro.database.datastore.api.transaction.DatastoreTransactionException;
import com.ixdaro.database.datastore.api.transaction.ITransactionManager;
import com.ixdaro.database.datastore.internal.IDatastoreSchemaMetadata;
import com.ixdaro.database.datastore.internal.IInternalDatastore;
import com.ixdaro.database.datastore.internal.IStoreFormat;
import com.ixdaro.database.internal.schema.DatabaseSchemaUtil;
import com.ixdaro.source.common.api.IStoreMessage;
import com.ixdaro.source.common.api.ITuplePublisher;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;

/**
 * Auto-supports datastore schema alterations by automatically filling null values for new columns.
 * Each time a new publication comes, if the store format has changed (since this publisher was
 * created), all the created columns must have been declared nullable.
 *
 * @param <I> The "type" of the id.
 */
public class AutoHandleDatastoreSchemaAlterationsTuplePublisher<I> implements ITuplePublisher<I> {
  protected final IDatastore datastore;
  @Getter private final Collection<String> targetStores;
  private final boolean removal;
  /**
   * Baseline formats captured at construction; every later transformer is computed against these,
   * never against the previous epoch's formats.
   */
  private final Map<String, IStoreFormat> initialStoreFormats;
  /**
   * Transformer maps keyed by head epoch id; entries are only added here, one per distinct epoch
   * seen on an add publication.
   */
  private final ConcurrentHashMap<Long, Map<String, TupleTransformer>> tupleTransformerByEpochId =
      new ConcurrentHashMap<>();

  public AutoHandleDatastoreSchemaAlterationsTuplePublisher(
      IDatastore datastore, Collection<String> targetStores) {
    this(datastore, targetStores, false);
  }

  public AutoHandleDatastoreSchemaAlterationsTuplePublisher(
      IDatastore datastore, Collection<String> targetStores, boolean removal) {
    this.datastore = datastore;
    this.targetStores = targetStores;
    this.removal = removal;
    this.initialStoreFormats = getStoresFormats(datastore, this.targetStores);
  }

  @Override
  public void publish(IStoreMessage<? extends I, ?> message, List<Object[]> tuples) {
    Collection<Object[]> processedTuples = preProcess(message, tuples);
    // Removal skips the format transformation entirely: key fields are extracted against the
    // current schema, and a DatastoreTransactionException from removeAll is rethrown unchecked.
    if (removal) {
      for (String targetStoreName : targetStores) {
        List<Object[]> extractedKeyFields =
            DatabaseSchemaUtil.extractKeyFields(
                datastore.getCurrentSchema(), targetStoreName, processedTuples);
        try {
          datastore.getTransactionManager().removeAll(targetStoreName, extractedKeyFields);
        } catch (DatastoreTransactionException ex) {
          throw new IxdaRoRuntimeException(ex);
        }
      }
    } else {
      // We try to get the tuple transformer for the targetStore, if it's not been calculated yet we
      // compute the differences.
      Map<String, TupleTransformer> tupleTransformers = retrieveLatestTupleTransformers();
      for (String targetStoreName : targetStores) {
        // Each target store has an entry, since getTupleTransformers iterates the same
        // targetStores collection.
        Collection<Object[]> transformedTuples =
            tupleTransformers.get(targetStoreName).transformTuples(processedTuples);
        Collection<Object[]> finalTuples =
            postProcess(message, transformedTuples, targetStoreName);
        datastore.getTransactionManager().addAll(targetStoreName, finalTuples);
      }
    }
  }

  public List<Object[]> preProcess(IStoreMessage<? extends I, ?> message, List<Object[]> tuples) {
    return tuples;
  }

  public Collection<Object[]> postProcess(
      IStoreMessage<? extends I, ?> message, Collection<Object[]> tuples, String storeName) {
    return tuples;
  }

  ITransactionManager getTransactionManager() {
    return datastore.getTransactionManager();
  }

  private Map<String, TupleTransformer> retrieveLatestTupleTransformers() {
    // A new head epoch id leads to fresh transformers built from the formats current at that time;
    // an already seen id reuses the cached map.
    long epochId = datastore.getHead(null).getEpochId();
    if (!tupleTransformerByEpochId.containsKey(epochId)) {
      setLatestTupleTransformers(epochId);
    }
    return tupleTransformerByEpochId.get(epochId);
  }

  /**
   * Synchronized so concurrent publishers on a new epoch build the map once; the unsynchronized
   * containsKey in the caller only avoids taking the lock on cache hits.
   */
  private synchronized void setLatestTupleTransformers(long epochId) {
    // Another thread might have gotten there first.
    if (!tupleTransformerByEpochId.containsKey(epochId)) {
      tupleTransformerByEpochId.put(epochId, getTupleTransformers());
    }
  }

  private Map<String, TupleTransformer> getTupleTransformers() {
    Map<String, IStoreFormat> newStoreFormats = getStoresFormats(datastore, targetStores);
    Map<String, TupleTransformer> transformers = new HashMap<>();
    for (String store : targetStores) {
      transformers.put(
          store, getTupleTransformer(initialStoreFormats.get(store), newStoreFormats.get(store)));
    }
    return transformers;
  }

  private TupleTransformer getTupleTransformer(IStoreFormat oldFormat, IStoreFormat newFormat) {
    // Unchanged format: tuples are returned as they are, without copying.
    if (oldFormat.equals(newFormat)) {
      // Same format for this store.
      return tuples -> tuples;
    }
    int oldSize = oldFormat.getFieldNames().size();
    int newSize = newFormat.getFieldNames().size();
    if (oldSize == newSize) {
      // Same number of fields, reordered or replaced: each field takes the value of the old field of its name.
      final List<String> oldFields = oldFormat.getFieldNames();
      // For each new field, its index in the old field list, or -1 if absent. Example: old
      // [a,b,c], new [c,a,d] gives [2,0,-1], so tuple [1,2,3] becomes [3,1,null].
      final int[] oldIndexes = newFormat.getFieldNames().stream().mapToInt(oldFields::indexOf).toArray();
      return tuples -> tuples.stream()
          .map(array -> Arrays.stream(oldIndexes).mapToObj(i -> i < 0 ? null : array[i]).toArray()).toList();
    } else if (oldSize < newSize) {
      // One, or more, column(s) have been added.
      return tuples -> tuples.stream().map(array -> Arrays.copyOf(array, newSize)).toList();
    } else {
      // Thrown when the transformers are built, so the first add publication in an epoch with a
      // shrunken store fails, for every target store.
      throw new IxdaRoRuntimeException(
          "Unexpected format change, new format has less columns than old format. Old format: "
              + oldFormat
              + ". New format: "
              + newFormat
              + ".");
    }
  }

  private static Map<String, IStoreFormat> getStoresFormats(
      IDatastore datastore, Collection<String> stores) {
    HashMap<String, IStoreFormat> storeFormats = new HashMap<>();

    // The cast requires the datastore to implement IInternalDatastore; otherwise the constructor
    // fails with a ClassCastException.
    final IDatastoreSchemaMetadata metadata =
        ((IInternalDatastore) datastore).getQueryMetadata().getMetadata();
    for (String store : stores) {
      storeFormats.put(store, metadata.getStoreMetadata(store).getStoreFormat());
    }
    return storeFormats;
  }

  /**
   * Maps a batch of tuples in the baseline format to tuples in the store's current format.
   */
  @FunctionalInterface
  protected interface TupleTransformer {
    Collection<Object[]> transformTuples(Collection<Object[]> tuples);
  }
}
