/*
 * Tests WatcherService, which registers IWatcher instances on directories and passes them
 * file-system events on a thread of its own. RecordingWatcher turns events into "KIND path"
 * strings in a queue that the tests poll with a ten-second timeout. The tests cover recursive
 * registration, and the order of create, modify and delete events. They also cover pausing and
 * resuming, and unregistering with key cancellation. Finally they check that the other watchers
 * keep working after a watched directory is deleted or a watcher with a queued event is
 * unregistered, and that close stops the thread.
 */
package com.ixdaro.source.common.api.impl;

import static java.nio.file.StandardWatchEventKinds.ENTRY_CREATE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_DELETE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_MODIFY;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaro.source.common.api.IWatcher;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WatcherServiceTest {

	@TempDir
	Path dir;

	/**
	 * A new service for each test, closed after each test.
	 */
	final WatcherService service = new WatcherService();

	/** Records each event of a watched directory as "kind dir/file", and the thread that processed it. */
	static class RecordingWatcher implements IWatcher {
		final BlockingQueue<String> events = new LinkedBlockingQueue<>();
		/**
		 * Volatile because the dispatch thread writes it and the test thread reads it.
		 */
		volatile Thread thread;

		@Override
		public void process(final Path watchedDirectory, final List<WatchEvent<?>> list) {
			thread = Thread.currentThread();
			for (final WatchEvent<?> event : list) {
				// The event context is a path relative to the watched directory, so resolving it
				// gives the full path the tests compare against.
				events.add(event.kind().name() + " " + watchedDirectory.resolve((Path) event.context()));
			}
		}

		String next() throws InterruptedException {
			// Returns null after 10 seconds without an event. That null fails the equality checks,
			// and in the loops startsWith throws on it.
			return events.poll(10, TimeUnit.SECONDS);
		}
	}

	@AfterEach
	void close() throws Exception {
		service.close();
	}

	@Test
	void dispatchesCreateModifyDeleteOfTheWholeTree() throws Exception {
		final Path sub = Files.createDirectory(dir.resolve("sub"));
		final RecordingWatcher watcher = new RecordingWatcher();
		// registerAll registers dir and its subdirectory sub, hence 2 registry entries.
		service.registerAll(watcher, dir);
		assertEquals(2, service.getRegistry().size());

		final Path file = Files.writeString(sub.resolve("a.csv"), "1");
		// The creation of a file in sub reaches the watcher registered through dir.
		assertEquals(ENTRY_CREATE.name() + " " + file, watcher.next());
		Files.writeString(file, "2");
		String event;
		while ((event = watcher.next()).startsWith(ENTRY_CREATE.name())) {
			// some file systems send the creation in several events
		}
		assertEquals(ENTRY_MODIFY.name() + " " + file, event);
		// Drops the queued events so that late ones from the write cannot be mistaken for the
		// delete.
		watcher.events.clear();
		Files.delete(file);
		while ((event = watcher.next()).startsWith(ENTRY_MODIFY.name())) {
			// modification events of the previous write may arrive late
		}
		assertEquals(ENTRY_DELETE.name() + " " + file, event);
	}

	@Test
	void pausedWatcherIsSkippedAndUnregisterCancelsItsKeys() throws Exception {
		final RecordingWatcher paused = new RecordingWatcher();
		final RecordingWatcher other = new RecordingWatcher();
		// Both watchers share this key on dir: it stays valid after only one of them is
		// unregistered.
		final WatchKey key = service.register(paused, dir);
		service.register(other, dir);
		service.pauseWatcher(paused);
		assertTrue(service.isWatcherPaused(paused));

		Files.writeString(dir.resolve("a.csv"), "1");
		assertTrue(other.next().startsWith(ENTRY_CREATE.name()));
		// No event arrives within 500 ms. Events from the pause are not replayed either, since the
		// first event after resume is for b.csv.
		assertNull(paused.events.poll(500, TimeUnit.MILLISECONDS));

		service.resumeWatcher(paused);
		Files.writeString(dir.resolve("b.csv"), "1");
		assertTrue(paused.next().endsWith("b.csv"));

		service.unregister(paused);
		// The key stays valid while another watcher uses it. It is cancelled, and the registry
		// empties, once the last watcher goes.
		assertTrue(key.isValid(), "the key still has a watcher");
		service.unregister(other);
		assertFalse(key.isValid());
		assertTrue(service.getRegistry().isEmpty());
	}

	@Test
	void deletedSubDirectoryDoesNotStopTheOtherWatchers() throws Exception {
		final Path sub = Files.createDirectory(dir.resolve("sub"));
		final RecordingWatcher watcher = new RecordingWatcher();
		service.register(watcher, dir);
		service.register(new RecordingWatcher(), sub);
		// Deleting sub invalidates its key, while the watcher on dir receives the deletion as an
		// event.
		Files.delete(sub);
		assertEquals(ENTRY_DELETE.name() + " " + sub, watcher.next());
		// Gives the service time to handle the invalid key of sub before the next write.
		Thread.sleep(500);

		Files.writeString(dir.resolve("after.csv"), "1");
		assertEquals(ENTRY_CREATE.name() + " " + dir.resolve("after.csv"), watcher.next());
		// Only dir stays registered. The entry of the deleted sub is dropped.
		assertEquals(1, service.getRegistry().size());
	}

	@Test
	void closeStopsTheWatcherThread() throws Exception {
		final RecordingWatcher watcher = new RecordingWatcher();
		service.register(watcher, dir);
		Files.writeString(dir.resolve("a.csv"), "1");
		// Waiting for one event ensures that the thread field has been set.
		watcher.next();

		service.close();
		// Waits at most 10 seconds for the dispatch thread to end.
		watcher.thread.join(10_000);
		assertFalse(watcher.thread.isAlive());
	}

	@Test
	void unregisteredWatcherWithAQueuedEventDoesNotStopTheOthers() throws Exception {
		final CountDownLatch release = new CountDownLatch(1);
		// Records the events, then blocks until release, which holds the dispatch thread inside
		// this watcher.
		final RecordingWatcher blocking = new RecordingWatcher() {
			@Override
			public void process(final Path watchedDirectory, final List<WatchEvent<?>> list) {
				super.process(watchedDirectory, list);
				try {
					release.await();
				} catch (final InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		};
		final RecordingWatcher unregistered = new RecordingWatcher();
		final RecordingWatcher other = new RecordingWatcher();
		service.register(blocking, Files.createDirectory(dir.resolve("blocking")));
		service.register(unregistered, Files.createDirectory(dir.resolve("unregistered")));
		final Path otherDir = Files.createDirectory(dir.resolve("other"));
		service.register(other, otherDir);

		// The event loop waits in the blocking watcher while an event of the unregistered one is queued
		Files.writeString(dir.resolve("blocking/a.csv"), "1");
		// Returns once the blocking watcher has recorded its event, so the dispatch thread is now
		// waiting in it.
		blocking.next();
		Files.writeString(dir.resolve("unregistered/a.csv"), "1");
		// 500 ms lets the event of the unregistered directory queue up while dispatch is blocked.
		Thread.sleep(500);
		service.unregister(unregistered);
		release.countDown();

		Files.writeString(otherDir.resolve("a.csv"), "1");
		// Dispatch carries on for the other watcher after the queued event of the removed one.
		assertEquals(ENTRY_CREATE.name() + " " + otherDir.resolve("a.csv"), other.next());
	}
}
