/*
 * Exercises a directory-backed CSV topic: full and differential reloads that sort files into
 * created, modified and deleted providers, the poll step that merges a pending state into a
 * committed map, and two ways events reach listeners, a polling period or a shared WatcherService.
 * Tests write real files under a JUnit temporary directory and compare sets of file names, so
 * provider order is never asserted. The committed map, from path to a long value, is the state
 * that differential reloads compare against, and reset empties it so the next reload sees every
 * file as new.
 */
package com.ixdaro.source.csv.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaro.source.common.api.IListenerKey;
import com.ixdaro.source.common.api.impl.WatcherService;

import java.io.InputStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DirectoryCsvTopicTest {

	@TempDir
	Path dir;

	/**
	 * Two-column parser settings shared by every topic in this class; each file holds two values
	 * to match.
	 */
	final CsvParserConfiguration configuration = CsvParserConfiguration.builder().withColumnCount(2).build();

	/**
	 * Reduces providers to bare file names, so assertions ignore both order and the temporary
	 * directory's location.
	 */
	static Set<String> names(final Collection<ICsvDataProvider<Path>> providers) {
		return providers.stream().map(p -> p.getIdentifier().getFileName().toString()).collect(Collectors.toSet());
	}

	/**
	 * Moves the last-modified time forward by delayMs from its current value without touching the
	 * content, so a reload can notice the change only through the timestamp.
	 */
	static void touch(final Path file, final long delayMs) throws Exception {
		Files.setLastModifiedTime(file, FileTime.fromMillis(Files.getLastModifiedTime(file).toMillis() + delayMs));
	}

	@Test
	void reloadsGiveCreatedModifiedAndDeletedProviders() throws Exception {
		final Path a = Files.writeString(dir.resolve("a.csv"), "1,2");
		Files.writeString(Files.createDirectory(dir.resolve("sub")).resolve("b.csv"), "3,4");
		Files.writeString(dir.resolve("notes.txt"), "skipped");
		// The glob **.csv matches across directory separators, so sub/b.csv is accepted while
		// notes.txt is rejected.
		final DirectoryCsvTopic topic = new DirectoryCsvTopic(
				"t", configuration, dir, FileSystems.getDefault().getPathMatcher("glob:**.csv"), 0);

		final IFileEvent<Path> full = topic.fullReload();
		assertEquals(Set.of("a.csv", "b.csv"), names(full.getCreated()));
		// A full reload reports every file as created and leaves modified as null rather than an
		// empty collection.
		assertNull(full.getModified());
		assertSame(topic, full.getTopic());
		final ICsvDataProvider<Path> provider = full.getCreated().iterator().next();
		assertEquals(ACsvTopic.ResourceStatus.CREATED, provider.getStatus());
		try (InputStream in = provider.getInputStream()) {
			assertEquals("1,2", new String(in.readAllBytes()));
		}
		// With no change on disk since the full reload, the differential reload returns null
		// instead of an empty event.
		assertNull(topic.differentialReload(), "nothing changed");

		Files.writeString(dir.resolve("c.csv"), "5,6");
		// One file created, one modified by timestamp and one deleted between two reloads, so a
		// single differential event must carry all three kinds.
		touch(a, 10_000);
		Files.delete(dir.resolve("sub/b.csv"));
		final IFileEvent<Path> diff = topic.differentialReload();
		assertEquals(Set.of("c.csv"), names(diff.getCreated()));
		assertEquals(Set.of("a.csv"), names(diff.getModified()));
		assertEquals(Set.of("b.csv"), names(diff.getDeleted()));
		assertEquals(ACsvTopic.ResourceStatus.DELETED, diff.getDeleted().iterator().next().getStatus());
		// Only files that still exist stay committed: the deleted b.csv is dropped from the map.
		assertEquals(Set.of(a, dir.resolve("c.csv")), topic.getCommittedMap().keySet());

		// After reset the next differential reload compares against an empty committed map, so
		// every remaining file comes back as created.
		topic.reset();
		assertTrue(topic.getCommittedMap().isEmpty());
		assertEquals(Set.of("a.csv", "c.csv"), names(topic.differentialReload().getCreated()));
	}

	@Test
	void modifiedPathNotCommittedYetIsReportedAsModified() {
		// No matcher and a period of 0; the first poll of the empty directory yields null.
		final DirectoryCsvTopic topic = new DirectoryCsvTopic("t", configuration, dir, null, 0);
		assertNull(topic.poll(), "empty directory");
		// Hand-built pending state listing as modified a path that points at no file and that the
		// committed map has never seen.
		final ACsvTopic.PendingState<Path> pending = new ACsvTopic.PendingState<>(topic);
		pending.setModified(new ArrayList<>(List.of(dir.resolve("new.csv"))));
		final Map<Path, Long> committed = new HashMap<>();

		// The path is reported as modified, not created, and lands in the map passed in, which
		// shows poll updates that map in place.
		final IFileEvent<Path> event = topic.poll(pending, committed);
		assertEquals(Set.of("new.csv"), names(event.getModified()));
		assertEquals(Set.of(dir.resolve("new.csv")), committed.keySet());
	}

	@Test
	void pollingListenerReceivesEventsUntilCancelled() throws Exception {
		Files.writeString(dir.resolve("a.csv"), "1,2");
		// String overload of the directory with a period of 50; once listen is called, the
		// pre-existing a.csv arrives as the first event and each later file as its own event.
		final DirectoryCsvTopic topic = new DirectoryCsvTopic("t", configuration, dir.toString(), null, 50);
		final BlockingQueue<IFileEvent<Path>> events = new LinkedBlockingQueue<>();
		final IListenerKey key = topic.listen((t, event) -> events.add(event));
		try {
			// The 10-second timeouts leave ample room over the 50 ms period on a slow machine.
			assertEquals(Set.of("a.csv"), names(events.poll(10, TimeUnit.SECONDS).getCreated()));
			Files.writeString(dir.resolve("b.csv"), "3,4");
			assertEquals(Set.of("b.csv"), names(events.poll(10, TimeUnit.SECONDS).getCreated()));

			// After cancel, c.csv must bring no event within 500 ms, which is ten polling periods.
			key.cancel();
			Files.writeString(dir.resolve("c.csv"), "5,6");
			assertNull(events.poll(500, TimeUnit.MILLISECONDS));
		} finally {
			topic.close();
		}
	}

	@Test
	void watcherServiceDeliversEventsToListeners() throws Exception {
		try (WatcherService watcherService = new WatcherService()) {
			// A WatcherService in place of a period; by the time the full reload has run, the
			// topic is listed in the service's registry, as checked below.
			final DirectoryCsvTopic topic = new DirectoryCsvTopic("t", configuration, dir, null, watcherService);
			final BlockingQueue<IFileEvent<Path>> events = new LinkedBlockingQueue<>();
			topic.listen((t, event) -> events.add(event));
			assertNull(topic.fullReload(), "empty directory");
			assertTrue(watcherService.getRegistry().values().iterator().next().contains(topic));

			// Written after registration and with no reload called by the test, so this event can
			// only come through the watcher service.
			Files.writeString(dir.resolve("a.csv"), "1,2");
			assertEquals(Set.of("a.csv"), names(events.poll(10, TimeUnit.SECONDS).getCreated()));
		}
	}

	@Test
	void closedWatcherTopicIsNotChangedByLaterFileChanges() throws Exception {
		try (WatcherService watcherService = new WatcherService()) {
			final DirectoryCsvTopic topic = new DirectoryCsvTopic("t", configuration, dir, null, watcherService);
			assertNull(topic.fullReload(), "empty directory");
			// Registered after the topic, so notified after it of each change
			final BlockingQueue<Path> notified = new LinkedBlockingQueue<>();
			watcherService.register((directory, events) -> notified.add(directory), dir);
			// The topic is closed before the file is written, which is the case under test.
			topic.close();

			Files.writeString(dir.resolve("a.csv"), "1,2");
			// Receiving the later listener's notification shows the change was dispatched; an
			// empty committed map then shows the closed topic ignored it.
			assertEquals(dir, notified.poll(10, TimeUnit.SECONDS));
			assertTrue(topic.getCommittedMap().isEmpty());
		}
	}
}
