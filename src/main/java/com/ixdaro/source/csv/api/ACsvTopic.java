package com.ixdaro.source.csv.api;

import com.ixdaro.database.internal.LoggerSwitcher;
import com.ixdaro.source.common.api.IListenerKey;
import com.ixdaro.source.common.api.SourceLoggerConstants;
import com.ixdaro.source.csv.internal.parser.impl.FileEvent;
import com.ixdaro.tech.concurrency.internal.util.NamedThreadFactory;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import jakarta.annotation.Nullable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import lombok.Getter;
import lombok.Setter;

/**
 * A topic, usually corresponding to a set data source, such as multiple directories.
 * <br>
 * One topic submits configuration for one type of file.
 *
 * @param <I> the type of identifier used to retrieve files (for example {@link java.nio.file.Path} for files)
 */
public abstract class ACsvTopic<I> implements ICsvTopic<I> {

	private static final Logger OLD_LOGGER = Logger.getLogger(ACsvTopic.class.getName());
	private static final Logger LOGGER = SourceLoggerConstants.CSV_LOGGER;

	/** Topic name */
	protected final String topic;

	/** CsvParser configuration */
	protected ICsvParserConfiguration configuration;

	/** Mapping of files considered as committed, with their last modification time. */
	protected final Map<I, Long> committed;

	/** Pending state, holding the changes that have not been polled yet. */
	protected PendingState<I> pending;

	/** Listeners retrieved from data streamers. Listeners will be called with the triggered event when {@link #differentialReload()} or {@link #fullReload()} is triggered. */
	protected final List<IFileListener<I>> listeners;

	/**
	 * Zero or less disables polling: listeners are then notified only by explicit reloads.
	 */
	protected final int pollingDelayInMs;

	protected ScheduledExecutorService scheduler;
	protected ScheduledFuture<?> scheduledFuture;
	/**
	 * Guards the scheduler and its future; taken before lock, never the other way round, in listen
	 * and reset.
	 */
	protected final Object schedulerLock = new Object();
	/**
	 * Guards committed and pending.
	 */
	protected final Object lock;

	@Deprecated(forRemoval = true, since="6.1.1")
	protected ACsvTopic(final String topic, final ICsvParserConfiguration configuration, final int pollingDelayInMs) {
		this.topic = topic;
		this.configuration = configuration;
		// Insertion-ordered; not thread-safe, so it is read and written under lock.
		this.committed = new LinkedHashMap<>();
		// Copy-on-write, so listeners can be added or cancelled while a reload notifies them.
		this.listeners = new CopyOnWriteArrayList<>();
		this.lock = new Object();
		this.pollingDelayInMs = pollingDelayInMs;
	}

	protected ACsvTopic(final String topic, final CsvParserConfiguration configuration, final int pollingDelayInMs) {
		this.topic = topic;
		this.configuration = configuration;
		this.committed = new LinkedHashMap<>();
		this.listeners = new CopyOnWriteArrayList<>();
		this.lock = new Object();
		this.pollingDelayInMs = pollingDelayInMs;
	}

	/**
	 *
	 * @return the original list of identifiers that this topic is expected to maintain as committed for itself.
	 */
	protected abstract Collection<I> initialState();

	@Override
	public String getName() {
		return topic;
	}

	@Override
	public ICsvParserConfiguration getParserConfiguration() {
		return configuration;
	}

	@Override
	public IListenerKey listen(final IFileListener<I> listener) {
		// The listener is still registered, but nothing polls for it.
		if (this.pollingDelayInMs <= 0) {
			// Polling is disabled, skip polling details
			return new ListenerKey(listener);
		}
		synchronized (this.schedulerLock) {
			// A single scheduler per topic, created for the first listener and shared by the later
			// ones.
			if (this.scheduler == null) {
				this.scheduler = Executors.newScheduledThreadPool(1, new NamedThreadFactory("csvtopic-" + this.topic));
				synchronized (lock) {
					// The first differential reload runs at once; the delay counts from the end of
					// the previous run, so runs never overlap.
					this.scheduledFuture = this.scheduler.scheduleWithFixedDelay(
							() -> {
								try {
									this.differentialReload();
								} catch (Exception e) {
									LoggerSwitcher.severe(OLD_LOGGER, LOGGER, () -> "[ACsvTopic] caught exception: ", e);
								}
							},
							0,
							this.pollingDelayInMs,
							TimeUnit.MILLISECONDS
					);
					return new ListenerKey(listener);
				}
			} else {
				return new ListenerKey(listener);
			}
		}
	}

	@Override
	public void close() throws Exception {
		this.reset();
	}

	@Override
	public void reset() {
		synchronized (this.schedulerLock) {
			// Listeners are dropped too; keys handed out earlier then cancel nothing.
			this.listeners.clear();
			if (this.scheduler != null) {
				// Interrupts a running reload, then waits up to one minute for it; on timeout or
				// interruption committed and pending are left as they were.
				this.scheduledFuture.cancel(true);
				this.scheduler.shutdown();
				try {
					boolean terminated = this.scheduler.awaitTermination(1, TimeUnit.MINUTES);
					if (!terminated) {
						throw new IxdaRoRuntimeException(
								"All polling tasks did not terminate within one minute"
						);
					}
				} catch (InterruptedException ex) {
					Thread.currentThread().interrupt();
					throw new IxdaRoRuntimeException(
							"All polling tasks did not terminate within one minute",
							ex);
				}
				this.scheduledFuture = null;
				this.scheduler = null;
			}
			final PendingState<I> oldState;
			// State is swapped under lock; the discarded changes are logged after releasing it.
			synchronized (this.lock) {
				oldState = pending;
				committed.clear();
				// An empty state, not null, so the next poll does not seed it with the initial
				// state; the next differential reload sees every resource as created.
				pending = createPendingState();
			}
			logPendingEvents(oldState);
		}
	}

	/**
	 * For each of the events that was not processed before the reset of the topic,
	 * logs an info regarding the pending files that will not be processed.
	 *
	 * @param state the pending state to filter, contains the pending events not published at reset time.
	 */
	protected void logPendingEvents(final PendingState<I> state) {
		if (null != state) {
			if ((null != state.getCreated()) && !state.getCreated().isEmpty()) {
				LoggerSwitcher.info(OLD_LOGGER, LOGGER, () -> "The following created filed were pending and will be discarded: " + state.getCreated());
			}
			if ((null != state.getDeleted()) && !state.getDeleted().isEmpty()) {
				LoggerSwitcher.info(OLD_LOGGER, LOGGER, () -> "The following deleted filed were pending and will be discarded: " + state.getDeleted());
			}
			if ((null != state.getModified()) && !state.getModified().isEmpty()) {
				LoggerSwitcher.info(OLD_LOGGER, LOGGER, () -> "The following modified filed were pending and will be discarded: " + state.getModified());
			}
		}
	}

	/**
	 * Seeded lazily: the first poll sees every resource of the initial state as created. Callers
	 * hold lock.
	 */
	protected PendingState<I> getPendingState() {
		if (pending == null) {
			final PendingState<I> tempPending = createPendingState();
			tempPending.created = initialState();
			pending = tempPending;
		}
		return this.pending;
	}

	/** Returns a string representation of the committed state (for logging purposes). */
	public String getCommittedState() {
		final StringBuilder res = new StringBuilder();
		synchronized (this.lock) {
			for (final Map.Entry<I, Long> entry : this.committed.entrySet()) {
				// Values are milliseconds since the epoch, printed as dates.
				res.append(entry.getKey()).append(" : ").append(new Date(entry.getValue())).append("\n");
			}
		}
		return res.toString();
	}

	/**
	 * The live map, not a copy.
	 */
	public Map<I, Long> getCommittedMap() {
		return this.committed;
	}


	/**
	 * Converts input pending events into a {@link IFileEvent} and updates given committed map accordingly.
	 *
	 * @param pendingState a pending state.
	 * @param committedMap the committed map to update.
	 *
	 * @return the file event created from the given pending state. Returned events are null if there are no pending changes for them.
	 * <p>
	 * For example: if there are pending additions and modifications but no pending deletions, the created and modified fields of the returned event are non-{@code null}
	 * and the deleted field is {@code null}.
	 * </p>
	 * <p>
	 * If none of the pending changes are non-{@code null}, returns {@code null}.
	 * </p>
	 */
	@Nullable
	public IFileEvent<I> poll(final PendingState<I> pendingState, final Map<I, Long> committedMap) {
		// Reentrant: poll() calls this while already holding lock.
		synchronized (this.lock) {

			// An empty collection becomes null, so an event field is null when nothing changed of
			// that kind.
			final Collection<I> created = this.extractContentEvents(pendingState.created);
			final Collection<I> modified = this.extractContentEvents(pendingState.modified);
			final Collection<I> deleted = this.extractContentEvents(pendingState.deleted);

			if (this.areAllCollectionsNull(created, modified, deleted)) {
				return null;
			}
			// Update committed file sets
			this.updateWithCreatedEvents(created, committedMap);
			this.updateWithModifiedEvents(modified, committedMap);
			this.updateWithDeletedEvents(deleted, committedMap);
			LoggerSwitcher.fine(OLD_LOGGER, LOGGER, () -> "Committed " + committedMap);

			// The modified collection has lost its unchanged paths; if all were unchanged it is
			// empty, not null.
			return this.createFileEvent(created, modified, deleted);
		}
	}

	@Override
	public IFileEvent<I> poll() {
		final IFileEvent<I> event;
		synchronized (this.lock) {
			final PendingState<I> currentPending = getPendingState();
			event = poll(currentPending, this.committed);
			// Pending changes are handed out once: the next poll starts from an empty state.
			pending = createPendingState();
		}
		return event;
	}

	/**
	 * @param contentField the content field of an {@link ACsvTopic.PendingState}.
	 *
	 * @return relevant event content extracted from given field if present (and non-empty).
	 */
	@Nullable
	private Collection<I> extractContentEvents(final Collection<I> contentField) {
		if (contentField == null) {
			return null;
		}
		return contentField.isEmpty() ? null : contentField;
	}

	/**
	 *
	 * @param collections the collections to collectively check.
	 *
	 * @return {@code true} if all given collections are {@code null}, {@code false} otherwise.
	 */
	@SafeVarargs
	private boolean areAllCollectionsNull(final Collection<I>... collections) {
		// Also true when no collection is given.
		return Arrays.stream(collections).noneMatch(Objects::nonNull);
	}

	/**
	 * Updates the committed map with input created events.
	 *
	 * @param createdEvents created events to submit.
	 * @param committedMap the committed map to update.
	 */
	private void updateWithCreatedEvents(@Nullable final Collection<I> createdEvents, final Map<I, Long> committedMap) {
		if (createdEvents != null) {
			for (final I identifier : createdEvents) {
				// The committed time is what later reloads compare against.
				final long lastModified = getLastModifiedTime(identifier);
				committedMap.put(identifier, lastModified);
			}
		}
	}

	/**
	 * Updates the committed map and modified events based on input modifications.
	 *
	 * @param modifiedEvents the modified events.
	 * @param committedMap the committed map.
	 */
	private void updateWithModifiedEvents(@Nullable final Collection<I> modifiedEvents, final Map<I, Long> committedMap) {
		if (modifiedEvents != null) {
			final Iterator<I> modifiedIterator = modifiedEvents.iterator();
			while (modifiedIterator.hasNext()) {
				final I path = modifiedIterator.next();
				final long lastModified = getLastModifiedTime(path);
				// File already seen and not deleted => remove it only if it has not been modified since
				final Long added = committedMap.put(path, lastModified);
				// Removing through the iterator alters the pending state's own collection, which
				// must therefore be mutable.
				if (added != null && lastModified == added) {
					LoggerSwitcher.fine(OLD_LOGGER, LOGGER, () -> path + " has the same time " + lastModified);
					modifiedIterator.remove();
				}
			}
		}
	}

	/**
	 * Updates the committed map with deleted events.
	 *
	 * @param deletedEvents deleted events to process
	 * @param committedMap the committed map.
	 */
	private void updateWithDeletedEvents(@Nullable final Collection<I> deletedEvents, final Map<I, Long> committedMap) {
		if (deletedEvents != null) {
			for (final I path : deletedEvents) {
				// Removing a path never committed does nothing.
				committedMap.remove(path);
			}
		}
	}

	/**
	 * @param identifier resource identifier.
	 *
	 * @return the last modification time of the given resource, expressed as a millisecond-precise UNIX time-stamp.
	 */
	public abstract long getLastModifiedTime(I identifier);

	protected PendingState<I> createPendingState() {
		return new PendingState<>(this);
	}

	/**
	 * Computes the differences between the resources currently visible and the committed ones,
	 * polls them and notifies the registered listeners of the resulting event.
	 *
	 * @return the triggered event, or {@code null} if no change was detected
	 */
	public IFileEvent<I> differentialReload() {
		synchronized (this.lock) {
			// The whole reload holds lock, listeners included, and runs on the calling thread.
			pending = computePendingStateForDifferentialReload();
			LoggerSwitcher.fine(OLD_LOGGER, LOGGER, () -> "The computed pending state for differential reload is " + pending);
			// Polls the state just computed, then leaves an empty one.
			final IFileEvent<I> event = poll();
			if (event == null) {
				LoggerSwitcher.fine(OLD_LOGGER, LOGGER, () -> "Differential reload: no changes detected");
				return null;
			}
			LoggerSwitcher.info(OLD_LOGGER, LOGGER, () -> "Differential reload : submitted event " + event);
			// notify registered listeners
			if (!listeners.isEmpty()) {
				for (final IFileListener<I> listener : this.listeners) {
					listener.onEvent(this, event);
				}
			}
			return event;
		}
	}

	/**
	 * Compares the visible resources with the committed ones and merges the result into the
	 * pending changes not yet polled. Callers hold lock.
	 */
	public PendingState<I> computePendingStateForDifferentialReload() {
		Collection<I> initialState = initialState();
		// Ensure initial state is non-null to avoid NPE in following computations
		if (initialState == null) {
			initialState = new LinkedHashSet<>();
		}
		// New files: visible but not committed yet
		final Set<I> created = new LinkedHashSet<>(initialState);
		created.removeAll(this.committed.keySet());
		// Files both visible and committed, possibly modified
		final Set<I> modified = new LinkedHashSet<>(initialState);
		modified.retainAll(this.committed.keySet());
		// Committed files that are no longer visible
		final Set<I> deleted = new LinkedHashSet<>(this.committed.keySet());
		deleted.removeAll(initialState);
		// Start from a mutable copy of the current pending changes
		final PendingState<I> newPending = new PendingState<>(this);
		// Copies, so the current pending state is left unchanged.
		newPending.created = this.pending != null && this.pending.created != null ? new LinkedHashSet<>(this.pending.created) : new LinkedHashSet<>();
		newPending.modified = this.pending != null && this.pending.modified != null ? new LinkedHashSet<>(this.pending.modified) : new LinkedHashSet<>();
		newPending.deleted = this.pending != null && this.pending.deleted != null ? new LinkedHashSet<>(this.pending.deleted) : new LinkedHashSet<>();
		for (final I path : modified) {
			// Check which files have been updated since last check; a zero modification time is treated as a deletion
			final long modificationTime = getLastModifiedTime(path);
			// Never null, since modified only holds committed paths. Committed 1000: 1200 is a
			// modification, 0 a deletion, 900 is ignored.
			if (modificationTime > this.committed.get(path)) {
				newPending.modified.add(path);
			} else if (modificationTime == 0) {
				newPending.deleted.add(path);
			}
		}
		// Added after the modification check, so a path is never looked up twice.
		newPending.created.addAll(created);
		newPending.deleted.addAll(deleted);
		return newPending;
	}

	/**
	 * Forgets every committed resource, then commits and reports every visible one as created; no
	 * deletion or modification is reported.
	 */
	public IFileEvent<I> fullReload() {
		synchronized (this.lock) {
			final Collection<I> initialState = initialState();
			// With no visible resource, everything is forgotten without any event.
			committed.clear();
			if ((initialState == null) || initialState.isEmpty()) {
				LoggerSwitcher.warning(OLD_LOGGER, LOGGER, () -> "Full reload : no event submitted");
				return null;
			}
			// Commit every resource of the initial state
			for (final I path : initialState) {
				committed.put(path, this.getLastModifiedTime(path));
			}
			// Modified and deleted fields are null in the event.
			final IFileEvent<I> event = createFileEvent(initialState, null, null);
			LoggerSwitcher.warning(OLD_LOGGER, LOGGER, () -> "Full reload : submitted event " + event);
			// notify registered listeners
			if (!this.listeners.isEmpty()) {
				for (final IFileListener<I> listener : this.listeners) {
					listener.onEvent(this, event);
				}
			}
			return event;
		}
	}

	/**
	 * @param created nullable set of identifiers.
	 * @param modified nullable set of identifiers.
	 * @param deleted nullable set of identifiers.
	 *
	 * @return a file event, with all non-null entries being transformed into data providers.
	 */
	private IFileEvent<I> createFileEvent(final Collection<I> created, final Collection<I> modified, final Collection<I> deleted) {
		final Collection<ICsvDataProvider<I>> createdProviders = createCsvDataProviders(created, ResourceStatus.CREATED);
		final Collection<ICsvDataProvider<I>> modifiedProviders = createCsvDataProviders(modified, ResourceStatus.MODIFIED);
		final Collection<ICsvDataProvider<I>> deletedProviders = createCsvDataProviders(deleted, ResourceStatus.DELETED);
		return new FileEvent<I>(
				this,
				createdProviders,
				modifiedProviders,
				deletedProviders);
	}

	/**
	 * State of a CSV resource, for instance when creating a CSV data-provider.
	 */
	public enum ResourceStatus {
		CREATED,
		DELETED,
		MODIFIED;
	}

	/**
	 * @param identifiers identifiers of resources to include into the returned collection.
	 * @param status the operation done on the resource pointed to by the given identifier.
	 * @return data providers matching the given identifiers / status, or {@code null} if the given identifiers are {@code null}.
	 * Identifiers for which the data provider could not be created are skipped.
	 */
	protected Collection<ICsvDataProvider<I>> createCsvDataProviders(final Collection<I> identifiers, final ResourceStatus status) {
		if (identifiers == null) {
			return null;
		}
		final List<ICsvDataProvider<I>> result = new ArrayList<>(identifiers.size());
		for (final I identifier : identifiers) {
			try {
				// A failing resource is skipped; the others still get their providers.
				result.add(createCsvDataProvider(identifier, status));
			} catch (final IOException e) {
				LoggerSwitcher.warning(OLD_LOGGER, LOGGER, () -> "Unable to create data provider for file " + identifier, e);
				// Deleted resources are already out of the committed map; for the others, dropping
				// the entry makes the next differential reload report them as created.
				if (status != ResourceStatus.DELETED) {
					// Not committed, so that the next reload tries it again
					this.committed.remove(identifier);
				}
			}
		}
		// May be shorter than the identifiers, and empty, not null, when all fail.
		return result;
	}

	/**
	 * @param identifier resource identifier.
	 * @param status the operation done on the resource pointed to by the given identifier.
	 *
	 * @return a data provider for the given csv resource.
	 *
	 * @throws IOException if accessing files fail.
	 */
	protected abstract ICsvDataProvider<I> createCsvDataProvider(final I identifier, final ResourceStatus status) throws IOException;

	/** Simple bean for managing pending events that have not been processed yet. */
	public static final class PendingState<I> {

		/** New files. */
		@Getter
		@Setter
		private Collection<I> created;

		/** Modified files. */
		@Getter
		@Setter
		private Collection<I> modified;

		/** Deleted files. */
		@Getter
		@Setter
		private Collection<I> deleted;

		/**
		 * Topic from which this pending state comes from.
		 * Used for logging purpose.
		 */
		private final ACsvTopic<I> enclosingTopic;

		/**
		 * The topic is kept only so that toString can show its committed map.
		 */
		public PendingState(final ACsvTopic<I> topic) {
			this.enclosingTopic = topic;
		}

		@Override
		public String toString() {
			final StringBuilder sb = new StringBuilder();
			sb.append("  committed: ").append(this.enclosingTopic.committed).append('\n');
			sb.append("  created: ").append(this.created).append('\n');
			sb.append("  modified: ").append(this.modified).append('\n');
			sb.append("  deleted: ").append(this.deleted);
			return sb.toString();
		}
	}

	public final class ListenerKey implements IListenerKey {

		private final IFileListener<I> listener;

		public ListenerKey(final IFileListener<I> listener) {
			// Creating a key is what registers the listener; cancel removes one occurrence, so a
			// listener added twice needs two cancels.
			ACsvTopic.this.listeners.add(listener);
			this.listener = listener;
		}

		@Override
		public void cancel() {
			ACsvTopic.this.listeners.remove(this.listener);
		}
	}
}
