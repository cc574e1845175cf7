/*
 * Dispatches file-system change events from a java.nio WatchService to registered IWatcher
 * callbacks. register and registerAll attach a watcher to the watch key of each directory in the
 * registry, and the first registration submits a single WatcherThread to a one-thread executor.
 * That loop polls keys, hands each key's events to every non-paused watcher of that key, then
 * resets the key. Caller threads and the loop share the registry under the instance monitor; the
 * pausedWatchers set is concurrent and read without locking. close stops the loop, closes the
 * watch service and shuts the executor down.
 */
package com.ixdaro.source.common.api.impl;

import com.ixdaro.database.internal.LoggerSwitcher;
import com.ixdaro.source.common.api.IWatcher;
import com.ixdaro.source.common.api.IWatcherService;
import com.ixdaro.source.common.api.SourceLoggerConstants;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.observability.Observability;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.context.Context;
import io.opentelemetry.context.Scope;

import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

public final class WatcherService implements IWatcherService {
	private static final Logger OLD_LOGGER = Logger.getLogger(WatcherService.class.getName());
	private static final Logger LOGGER = SourceLoggerConstants.WATCHER_LOGGER;

	/**
	 * Numbers watcher thread names; without a thread, toString reports the current value, which is
	 * the number the next WatcherThread will take.
	 */
	private static final AtomicLong SEQ = new AtomicLong();
	/**
	 * The WatcherThread is submitted to this executor as a Runnable, so run executes on the
	 * executor's thread; Context.taskWrapping makes that task run with the OpenTelemetry context
	 * current at submission.
	 */
	private final ExecutorService executorService = Context.taskWrapping(Executors.newSingleThreadExecutor());
	private final WatchService watchService;
	/**
	 * Not thread-safe by itself, so every access in this class holds the instance monitor; values
	 * are CopyOnWriteArrayList so doProcessEvents can iterate a list outside the lock while
	 * unregister removes from it.
	 */
	private final Map<WatchKey, List<IWatcher>> registry;

	/**
	 * Null until the first register and again after close; read and written under the instance
	 * monitor.
	 */
	WatcherThread watcherThread;
	/**
	 * Only read by registerAll, so it must be set before that call to take effect.
	 */
	private boolean followSymbolicLinks;

	/** Collection containing the paused watchers. */
	private final Set<IWatcher> pausedWatchers;

	/** Builds a WatcherService instance based on the default file system watch service. */
	public WatcherService() {
		this(getDefaultService());
	}

	/**
	 * Builds a WatcherService instance
	 *
	 * @param watchService WatchService to use. Use custom implementation to mock class in tests.
	 */
	public WatcherService(final WatchService watchService) {
		this.watchService = watchService;
		this.registry = new LinkedHashMap<>();
		this.followSymbolicLinks = false;
		this.pausedWatchers = ConcurrentHashMap.newKeySet();
	}

	private static WatchService getDefaultService() {
		try {
			return FileSystems.getDefault().newWatchService();
		} catch (final IOException e) {
			throw new UnsupportedOperationException("Could not instantiate watch service.", e);
		}
	}

	@Override
	public void registerAll(final IWatcher watcher, final Path path) {
		// Registers every directory met by the walk, starting with path itself; plain files are
		// never registered, and an IOException stops the walk while leaving directories already
		// registered in place.
		try {
			if (followSymbolicLinks) {
				// Following links, the walk is capped at 150 levels below path; the branch without
				// links uses the default unlimited depth.
				Files.walkFileTree(path, Collections.singleton(FileVisitOption.FOLLOW_LINKS), 150,
						new SimpleFileVisitor<>() {
							@Override
							public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
								register(watcher, dir);
								return FileVisitResult.CONTINUE;
							}
						});
			} else {
				Files.walkFileTree(path, new SimpleFileVisitor<>() {
					@Override
					public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
						register(watcher, dir);
						return FileVisitResult.CONTINUE;
					}
				});
			}
		} catch (IOException e) {
			throw new IxdaRoRuntimeException("Failed registering path " + path + " for watcher " + watcher, e);
		}
	}

	@Override
	public synchronized WatchKey register(final IWatcher watcher, final Path path) {
		try {
			LoggerSwitcher.fine(OLD_LOGGER, LOGGER, () -> "Registering " + watcher + " for path " + path);
			// Registering an already registered directory with the same WatchService returns its
			// existing key, so the lookup below reuses that key's list and the contains check
			// keeps one entry per watcher.
			WatchKey key = path.register(watchService, StandardWatchEventKinds.ENTRY_CREATE,
					StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_DELETE);
			List<IWatcher> watchers = registry.computeIfAbsent(
					key,
					__ -> new CopyOnWriteArrayList<>());
			if (!watchers.contains(watcher)) {
				watchers.add(watcher);
			}
			// Starts the event loop lazily, only once per watcherThread value.
			if (this.watcherThread == null) {
				this.watcherThread = new WatcherThread();
				this.executorService.submit(this.watcherThread);
			}
			return key;
		} catch (IOException e) {
			throw new IxdaRoRuntimeException("Failed registering path " + path + " for watcher " + watcher, e);
		}
	}

	@Override
	public synchronized void unregister(IWatcher watcher) {
		Iterator<Map.Entry<WatchKey, List<IWatcher>>> iterator = this.registry.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<WatchKey, List<IWatcher>> watchEntry = iterator.next();
			List<IWatcher> watchers = watchEntry.getValue();

			// The key is cancelled only when its last watcher leaves, so directories shared with
			// other watchers keep reporting events.
			if (watchers.remove(watcher) && watchers.isEmpty()) {
				// The key has no more watcher attached to it and is now useless, cancel it
				iterator.remove();

				WatchKey key = watchEntry.getKey();
				key.cancel();
			}
		}
	}

	public Map<WatchKey, List<IWatcher>> getRegistry() {
		return registry;
	}

	public void setFollowSymbolicLinks(final boolean followSymbolicLinks) {
		this.followSymbolicLinks = followSymbolicLinks;
	}

	private boolean eventLoop() {
		try {
			// The 60-second timeout makes the loop return regularly so run can observe the done
			// flag; close also wakes it at once through ClosedWatchServiceException.
			WatchKey key = this.watchService.poll(60, TimeUnit.SECONDS);
			if (key != null) {
				return this.processEvents(key);
			} else {
				// No event received, keep looping
				LoggerSwitcher.fine(OLD_LOGGER, LOGGER, () -> "Watcher loop complete without event: " + WatcherService.this);
				return true;
			}
		} catch (final ClosedWatchServiceException e) {
			LoggerSwitcher.fine(OLD_LOGGER, LOGGER, () -> "Watcher service was closed when WatchService while waiting: "
					+ WatcherService.this);
			// Returning false ends the run loop for good; here and in the catches below no further
			// events are dispatched.
			return false;
		} catch (final InterruptedException e) {
			LoggerSwitcher.warning(OLD_LOGGER, LOGGER, () -> "Watcher service interrupted: " + WatcherService.this, e);
			// Restores the interrupt flag, which shutdownNow in close sets.
			Thread.currentThread().interrupt();
			return false;
		} catch (final Throwable t) {
			LoggerSwitcher.severe(OLD_LOGGER, LOGGER, () -> "Watcher process throws exception: ", t);
			return false;
		}
	}

	private boolean processEvents(final WatchKey key) {
		final Span span = Observability.getSpanBuilder("Watcher service processing events").startSpan();
		try (final Scope __ = span.makeCurrent()) {
			// get list of events from key
			final List<WatchEvent<?>> events = key.pollEvents();
			span.setAttribute("number-events", Long.toString(events.size()));
			// process events
			return this.doProcessEvents(key, events);
		} catch (final Throwable t) {
			span.recordException(t).setStatus(StatusCode.ERROR);
			throw t;
		} finally {
			span.end();
		}
	}

	private boolean doProcessEvents(final WatchKey key, final List<WatchEvent<?>> events) {
		// The watchable is the registered directory; event contexts are paths relative to it.
		final var base = (Path) key.watchable();

		final Collection<IWatcher> watchers;
		synchronized (this) {
			// Only the list reference is taken under the lock; iterating a copy-on-write list
			// walks a snapshot, so a watcher unregistered during dispatch may still receive this
			// batch.
			watchers = this.registry.get(key);
		}
		if ((watchers == null) || watchers.isEmpty()) {
			// Its watchers were unregistered while its events were queued: skip it and keep serving the others
			LoggerSwitcher.fine(OLD_LOGGER, LOGGER, () -> "No watcher is registered for " + key.watchable() + ". Skipping.");
			return true;
		}

		for (final IWatcher watcher : watchers) {
			try {
				// Paused watchers are checked per batch, and their events are dropped rather than
				// kept, since the key is reset below regardless.
				if (!this.pausedWatchers.contains(watcher)) {
					watcher.process(base, events);
				} else {
					LoggerSwitcher.fine(OLD_LOGGER, LOGGER, () -> "Paused watcher for base path " + base + " found. Skipping.");
				}
			} catch (final Exception ex) {
				LoggerSwitcher.severe(OLD_LOGGER, LOGGER, () -> "Watcher process throws exception: "
						+ WatcherService.this + " for " + base, ex);
			}
		}

		// Resetting after dispatch re-arms the key; false means the key is no longer valid and
		// will never be signalled again.
		if (!key.reset()) {
			// The directory is no longer watched (deleted for instance): forget its key and keep serving the others
			synchronized (this) {
				this.registry.remove(key);
			}
		}
		return true;
	}

	@Override
	public void pauseWatcher(IWatcher watcher) {
		this.pausedWatchers.add(watcher);
	}

	@Override
	public void resumeWatcher(IWatcher watcher) {
		this.pausedWatchers.remove(watcher);
	}

	@Override
	public boolean isWatcherPaused(IWatcher watcher) {
		return this.pausedWatchers.contains(watcher);
	}

	@Override
	public synchronized void close() throws IOException {
		if (this.watcherThread != null) {
			// Sets the done flag only; closing the watch service next is what wakes a thread
			// blocked in poll.
			this.watcherThread.terminate();
			this.watcherThread = null;
		}
		this.watchService.close();
		this.executorService.shutdownNow();
	}

	@Override
	public String toString() {
		if (this.watcherThread != null) {
			return this.watcherThread.getName();
		} else {
			return "watcher-service-" + SEQ.get();
		}
	}

	public Set<IWatcher> getPausedTopics() {
		return this.pausedWatchers;
	}

	protected class WatcherThread extends Thread {

		protected volatile boolean done = false;

		public WatcherThread() {
			super("watcher-service-" + SEQ.getAndIncrement());
			setDaemon(true);
		}

		@Override
		public void run() {
			// Stops when terminate sets done or eventLoop returns false after a closed service, an
			// interrupt or an unexpected throwable.
			while (!this.done && WatcherService.this.eventLoop()) {
				// Keep looping until the thread is terminated or the event loop asks to stop
			}
		}

		public void terminate() {
			this.done = true;
		}
	}
}
