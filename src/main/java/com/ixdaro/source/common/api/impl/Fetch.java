package com.ixdaro.source.common.api.impl;

import com.ixdaro.database.datastore.api.transaction.DatastoreTransactionException;
import com.ixdaro.database.datastore.api.transaction.ITransactionManager;
import com.ixdaro.database.datastore.api.transaction.ITransactionalWriter;
import com.ixdaro.database.datastore.api.transaction.stats.IDatastoreSchemaTransactionInformation;
import com.ixdaro.database.internal.LoggerSwitcher;
import com.ixdaro.source.common.api.IMessageChannel;
import com.ixdaro.source.common.api.ISource;
import com.ixdaro.source.common.api.IStoreMessageChannel;
import com.ixdaro.source.common.api.IStoreMessageChannelFactory;
import com.ixdaro.source.common.api.ITuplePublisher;
import com.ixdaro.source.common.api.SourceLoggerConstants;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.mvcc.api.IEpoch;

import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Basic loader that feeds an {@link ISource} into {@link IMessageChannel channels} within a single
 * transaction of an {@link ITransactionalWriter}.
 *
 * @param <I> The identifier type of the published data
 * @param <E> The type of the published data
 */
public final class Fetch<I, E> {

  private static final Logger OLD_LOGGER = Logger.getLogger(Fetch.class.getName());
  private static final Logger LOGGER = SourceLoggerConstants.SOURCE_LOGGER;

  private final ITransactionalWriter transactionalWriter;

  private final List<? extends IMessageChannel<I, E>> channels;
  private final String[] stores;

  /**
   * Constructor.
   *
   * @param transactionalWriter The {@link ITransactionalWriter} to be used.
   * @param channels The {@link IMessageChannel channels} to feed.
   */
  public Fetch(final ITransactionalWriter transactionalWriter,
      final List<? extends IMessageChannel<I, E>> channels) {
    this(transactionalWriter, channels, null);
  }

  /**
   * Constructor.
   *
   * @param transactionalWriter The {@link ITransactionalWriter} to be used.
   * @param channels The {@link IMessageChannel channels} to feed.
   * @param stores The {@link List} of stores to lock during the transaction. May be null.
   */
  public Fetch(final ITransactionalWriter transactionalWriter,
      final List<? extends IMessageChannel<I, E>> channels,
      @Nullable final List<String> stores) {
    this.transactionalWriter = transactionalWriter;
    this.channels = channels;
    // A HashSet drops duplicates, so the order of the array is unspecified. A null list stays null
    // and is passed as such to startTransactionFromBranch.
    this.stores = stores == null
        ? null
        : new HashSet<>(stores).toArray(new String[]{});
  }

  /**
   * Constructor from a {@link IStoreMessageChannelFactory}.
   *
   * @param channelFactory The factory of {@link IMessageChannel message channels}.
   */
  public Fetch(final IStoreMessageChannelFactory<I, E> channelFactory) {
    // Every table of the schema becomes a topic of the same name, with no tuple publishers.
    this(channelFactory, defaultMapping(channelFactory.getSchemaDescription().getTableNames()), null);
  }

  /**
   * Constructor from a {@link IStoreMessageChannelFactory}.
   *
   * @param channelFactory The factory of {@link IMessageChannel message channels}.
   * @param stores The list of the stores to fetch in
   */
  public Fetch(final IStoreMessageChannelFactory<I, E> channelFactory,
      @Nullable final Collection<String> stores) {
    this(channelFactory,
        defaultMapping(stores != null ? stores : channelFactory.getSchemaDescription().getTableNames()),
        null);
  }

  /**
   * Constructor with {@link ITuplePublisher}.
   *
   * @param channelFactory The factory of {@link IMessageChannel message channels}.
   * @param stores The list of the stores to fetch in
   * @param tupleMapping The tuple publisher mapping
   */
  public Fetch(final IStoreMessageChannelFactory<I, E> channelFactory,
      @Nullable final Collection<String> stores,
      final Map<String, ITuplePublisher<I>> tupleMapping) {
    this(channelFactory,
        defaultMapping(stores != null ? stores : channelFactory.getSchemaDescription().getTableNames()),
        tupleMapping);
  }

  /**
   * Constructor from a {@link IStoreMessageChannelFactory} with an explicit topic to store mapping.
   *
   * @param channelFactory The factory of {@link IMessageChannel message channels}.
   * @param mapping The mapping from topic to store
   * @param tupleMapping The tuple publisher mapping, by topic
   */
  public Fetch(final IStoreMessageChannelFactory<I, E> channelFactory,
      final Map<String, String> mapping, @Nullable Map<String, ITuplePublisher<I>> tupleMapping) {
    final List<IStoreMessageChannel<I, E>> tempChannels = new ArrayList<>();
    // Each target store appears once. Stores written by tuple publishers are added below, so the
    // locked set covers them too.
    final Set<String> blockedStores = new HashSet<>(mapping.values());
    for (final Map.Entry<String, String> link : mapping.entrySet()) {
      final String topic = link.getKey();
      final String store = link.getValue();
      final IStoreMessageChannel<I, E> channel = channelFactory.createChannel(topic, store);
      // Topics with no publisher entry, or with a null one, keep the channel as the factory
      // created it.
      if (tupleMapping != null && tupleMapping.get(topic) != null) {
        final ITuplePublisher<I> tuplePublisher = tupleMapping.get(topic);
        blockedStores.addAll(tuplePublisher.getTargetStores());
        channel.withPublisher(tuplePublisher);
      }
      tempChannels.add(channel);
    }
    this.transactionalWriter = channelFactory.getTransactionalWriter();
    this.channels = tempChannels;
    // Never null here, unlike in the list constructor. An empty mapping gives an empty array.
    this.stores = blockedStores.toArray(new String[]{});
  }

  /**
   * Returns the given {@link Collection} mapped with the same value; e.g. as a {@link Map mapping}.
   *
   * @param stores The stores names {@link Collection}
   * @return stores as keys and values
   */
  public static Map<String, String> defaultMapping(final Collection<String> stores) {
    // Insertion order is kept, so channels are created in the collection's order. Example: [A, B,
    // A] gives {A=A, B=B}.
    final Map<String, String> mapping = new LinkedHashMap<>(stores.size());
    for (final String store : stores) {
      mapping.put(store, store);
    }
    return mapping;
  }

  /**
   * Loads the {@link ISource} into the {@link ITransactionalWriter transactional writer}. The load
   * will be done on the main branch, scoped to the {@link IStoreMessageChannel channels} declared in
   * the {@link #Fetch constructor}.
   *
   * @param source The data source
   * @return a {@link IDatastoreSchemaTransactionInformation transaction information} allowing to
   * know how many data v-store where touched during this fetch.
   */
  public IDatastoreSchemaTransactionInformation fetch(final ISource<I, E> source) {
    return this.fetch(source, IEpoch.MASTER_BRANCH_NAME);
  }

  /**
   * Loads the {@link ISource} into the {@link ITransactionalWriter transactional writer}. The load
   * will be done on the given branch, scoped to the {@link IStoreMessageChannel channels} declared in
   * the {@link #Fetch constructor}.
   *
   * @param source The data source
   * @param branch The name of the branch in which the transaction is to be created
   * @return a {@link IDatastoreSchemaTransactionInformation transaction information} allowing to
   * know how many data v-store where touched during this fetch.
   */
  public IDatastoreSchemaTransactionInformation fetch(final ISource<I, E> source,
      final String branch) {
    // A null parent means the transaction writes on an existing branch.
    return this.fetch(source, branch, null);
  }

  /**
   * Loads the {@link ISource} into the {@link ITransactionalWriter transactional writer}.
   *
   * @param source The data source
   * @param branch The name of the branch in which the transaction is to be created
   * @param parent The name of the parent branch of the newly created branch. If this transaction
   * writer writes on an existing branch, this must be null.
   * @return a {@link IDatastoreSchemaTransactionInformation transaction information} allowing to
   * know how many data v-store where touched during this fetch.
   */
  public IDatastoreSchemaTransactionInformation fetch(final ISource<I, E> source,
      final String branch, final String parent) {
    final ITransactionManager transactionManager = this.transactionalWriter.asTransactionManager();
    try {
      // Nothing is rolled back on this path. Runtime exceptions pass through unchanged, and
      // checked ones are wrapped with the channel list.
      transactionManager.startTransactionFromBranch(branch, parent, this.stores);
    } catch (final Exception te) {
      final String msg =
          "An error occurred when starting a new transaction to load into " + this.channels + ".";
      if (te instanceof final RuntimeException re) {
        throw re;
      }
      throw new IxdaRoRuntimeException(msg, te);
    }

    // Any failure while loading rolls the transaction back before the error is rethrown. The error
    // is wrapped even when it is already a runtime exception.
    try {
      this.doFetch(source);
    } catch (final Exception e) {
      final String msg = "An error occurred when fetching data into " + this.channels + ".";
      try {
        transactionManager.rollbackTransaction();
      } catch (final DatastoreTransactionException re) {
        // The rollback failure becomes the cause of the thrown exception, so the load error is
        // logged here or it would be lost.
        LoggerSwitcher.severe(OLD_LOGGER, LOGGER, () -> msg, e);
        throw new IxdaRoRuntimeException(
            "Automatic transaction rollback following an error: the transaction rollback has failed.",
            re);
      }
      throw new IxdaRoRuntimeException(msg, e);
    }
    try {
      // Runtime exceptions from the commit pass through unchanged. Checked ones are wrapped with
      // the channel list.
      return transactionManager.commitTransaction();
    } catch (final Exception ex) {
      final String msg = "An error occurred during the commit of a transaction after loading into "
          + this.channels + ".";
      if (ex instanceof final RuntimeException re) {
        throw re;
      }
      throw new IxdaRoRuntimeException(msg, ex);
    }
  }

  private void doFetch(final ISource<I, E> source) {
    // The source feeds every channel in one call, all inside the transaction started above.
    source.fetch(this.channels);
  }
}
