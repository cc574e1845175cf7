/*
 * Stand-in for the in-memory database: the real database is not in this project. It keeps the
 * committed rows of each store, and one transaction at a time whose changes are committed or rolled back.
 */
package com.ixdaro.database.datastore.internal.impl;

import com.ixdaro.database.datastore.api.description.IDatastoreSchemaDescription;
import com.ixdaro.database.datastore.api.transaction.DatastoreTransactionException;
import com.ixdaro.database.datastore.api.transaction.ITransactionManager;
import com.ixdaro.database.datastore.api.transaction.advanced.BlockOptions;
import com.ixdaro.database.datastore.api.transaction.advanced.ITransactionRecordBlock;
import com.ixdaro.database.datastore.api.transaction.advanced.ITransactionRecordBlockFactory;
import com.ixdaro.database.datastore.api.transaction.NoTransactionException;
import com.ixdaro.database.datastore.api.transaction.stats.IDatastoreSchemaTransactionInformation;
import com.ixdaro.database.datastore.internal.IDatastoreSchemaMetadata;
import com.ixdaro.database.datastore.internal.IInternalDatastore;
import com.ixdaro.database.datastore.internal.transaction.IInternalTransactionManager;
import com.ixdaro.tech.mvcc.api.IEpoch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** An in-memory database of stores whose rows are written in transactions. */
public class Datastore implements IInternalDatastore, IDatastoreSchemaDescription, IInternalTransactionManager,
		IDatastoreSchemaMetadata, IInternalDatastore.IQueryMetadata {

	private final Map<String, StoreDescription> stores = new LinkedHashMap<>();

	/** Committed rows per store, by key (the row itself for stores without key fields). */
	private Map<String, Map<Object, Object[]>> rows = new HashMap<>();

	/** Rows of the open transaction, {@code null} when none is open. */
	private Map<String, Map<Object, Object[]>> transactionRows;

	private long epochId;

	public Datastore(final StoreDescription... stores) {
		for (final StoreDescription store : stores) {
			addStore(store);
		}
	}

	/**
	 * Adds a store, or changes the fields of an existing one: its rows keep the values of the fields
	 * that are still there, and take the default value of the new ones.
	 */
	public synchronized void addStore(final StoreDescription store) {
		final StoreDescription previous = this.stores.put(store.getName(), store);
		final Map<Object, Object[]> storeRows = new LinkedHashMap<>();
		if (previous != null) {
			for (final Object[] row : this.rows.get(store.getName()).values()) {
				final Object[] converted = store.getFields().stream()
						.map(f -> previous.getFieldNames().contains(f.name())
								? row[previous.getFieldNames().indexOf(f.name())]
								: f.defaultValue())
						.toArray();
				storeRows.put(key(store, converted), converted);
			}
		}
		this.rows.put(store.getName(), storeRows);
		this.epochId++;
	}

	/** The committed rows of a store, in field order. */
	public synchronized List<Object[]> getRows(final String store) {
		return new ArrayList<>(this.rows.get(store).values());
	}

	@Override
	public IDatastoreSchemaDescription getCurrentSchema() {
		return this;
	}

	@Override
	public IDatastoreSchemaDescription getSchemaDescription() {
		return this;
	}

	@Override
	public IInternalTransactionManager getTransactionManager() {
		return this;
	}

	@Override
	public ITransactionManager asTransactionManager() {
		return this;
	}

	@Override
	public synchronized IEpoch getHead(final String branch) {
		return new Epoch(this.epochId);
	}

	@Override
	public IMasterHead getMasterHead() {
		// No field of the stand-in is dictionarized: every store and field has a null dictionary
		return () -> () -> store -> field -> null;
	}

	@Override
	public IQueryMetadata getQueryMetadata() {
		return this;
	}

	@Override
	public IDatastoreSchemaMetadata getMetadata() {
		return this;
	}

	@Override
	public IStoreMetadata getStoreMetadata(final String store) {
		return () -> getTable(store);
	}

	@Override
	public Collection<String> getStoreNames() {
		return getTableNames();
	}

	@Override
	public List<String> getFields(final String store) {
		return getTable(store).getFieldNames();
	}

	@Override
	public List<String> getKeyFields(final String store) {
		return getTable(store).getKeyFields();
	}

	@Override
	public synchronized StoreDescription getTable(final String store) {
		return this.stores.get(store);
	}

	@Override
	public synchronized List<String> getTableNames() {
		return new ArrayList<>(this.stores.keySet());
	}

	@Override
	public synchronized void startTransactionFromBranch(final String branch, final String parentBranch, final String... stores)
			throws DatastoreTransactionException {
		if (this.transactionRows != null) {
			throw new DatastoreTransactionException("A transaction is already open");
		}
		this.transactionRows = new HashMap<>();
		this.rows.forEach((store, storeRows) -> this.transactionRows.put(store, new LinkedHashMap<>(storeRows)));
	}

	@Override
	public synchronized IDatastoreSchemaTransactionInformation commitTransaction() throws DatastoreTransactionException {
		this.rows = openRows();
		this.transactionRows = null;
		return new Epoch(++this.epochId);
	}

	@Override
	public synchronized void rollbackTransaction() throws DatastoreTransactionException {
		openRows();
		this.transactionRows = null;
	}

	@Override
	public synchronized void addAll(final String store, final Collection<Object[]> tuples) {
		final StoreDescription description = this.stores.get(store);
		final Map<Object, Object[]> storeRows = openRows().get(store);
		for (final Object[] tuple : tuples) {
			if (tuple.length < description.getFields().size()) {
				throw new IllegalArgumentException("The tuple " + Arrays.toString(tuple) + " misses fields of the store " + store);
			}
			final Object[] row = Arrays.copyOf(tuple, description.getFields().size());
			for (int i = 0; i < row.length; i++) {
				if (row[i] == null) {
					row[i] = description.getFields().get(i).defaultValue();
				}
			}
			storeRows.put(key(description, row), row);
		}
	}

	@Override
	public synchronized void removeAll(final String store, final Collection<Object[]> keys) throws DatastoreTransactionException {
		final Map<Object, Object[]> storeRows = openRows().get(store);
		for (final Object[] key : keys) {
			storeRows.remove(Arrays.asList(key));
		}
	}

	@Override
	public ITransactionRecordBlockFactory createUnsafeBlockFactory(final String store, final int maxBlockSize, final BlockOptions options) {
		return () -> new RecordBlock(getTable(store), maxBlockSize);
	}

	@Override
	public void addRecords(final ITransactionRecordBlock block) {
		final RecordBlock recordBlock = (RecordBlock) block;
		addAll(recordBlock.store.getName(), Arrays.asList(recordBlock.rows).subList(0, recordBlock.size));
	}

	private Map<String, Map<Object, Object[]>> openRows() {
		if (this.transactionRows == null) {
			throw new NoTransactionException("No transaction is open");
		}
		return this.transactionRows;
	}

	/** The key of a row: the values of its key fields, or the row itself when the store has no key. */
	private static Object key(final StoreDescription store, final Object[] row) {
		if (store.getKeyFields().isEmpty()) {
			return new Object();
		}
		return store.getKeyFields().stream().map(f -> row[store.getFieldNames().indexOf(f)]).toList();
	}

	/** Block of rows of a store, written field by field. */
	private static final class RecordBlock implements ITransactionRecordBlock {

		private final StoreDescription store;

		private final Object[][] rows;

		private int size;

		private RecordBlock(final StoreDescription store, final int maxSize) {
			this.store = store;
			this.rows = new Object[maxSize][store.getFields().size()];
			this.size = maxSize;
		}

		@Override
		public void write(final int row, final int field, final Object value) {
			this.rows[row][field] = value;
		}

		@Override
		public void writeBoolean(final int row, final int field, final boolean value) {
			write(row, field, value);
		}

		@Override
		public void writeInt(final int row, final int field, final int value) {
			write(row, field, value);
		}

		@Override
		public void writeLong(final int row, final int field, final long value) {
			write(row, field, value);
		}

		@Override
		public void writeFloat(final int row, final int field, final float value) {
			write(row, field, value);
		}

		@Override
		public void writeDouble(final int row, final int field, final double value) {
			write(row, field, value);
		}

		@Override
		public void writeDefault(final int row, final int field) {
			write(row, field, this.store.getFields().get(field).defaultValue());
		}

		@Override
		public void setSize(final int size) {
			this.size = size;
		}
	}

	private record Epoch(long epochId) implements IEpoch, IDatastoreSchemaTransactionInformation {

		@Override
		public long getEpochId() {
			return epochId;
		}
	}
}
