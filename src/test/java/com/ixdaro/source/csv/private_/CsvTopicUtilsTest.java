/*
 * Checks how a directory path is resolved, first on the file system and otherwise as a class-path
 * resource, including a folder inside a jar reached through the thread context class loader. Also
 * checks which directory is returned, and registered when a WatcherService is given, for a file
 * path.
 */
package com.ixdaro.source.csv.private_;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaro.source.common.api.impl.WatcherService;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CsvTopicUtilsTest {

	@TempDir
	Path dir;

	@Test
	void resolvesDirectoriesFromTheFileSystemThenTheClassPath() {
		assertEquals(dir, CsvTopicUtils.resolveDirectory(dir));

		// A relative package path; the result is the class-path folder that holds this compiled
		// test class.
		final Path fromClassPath = CsvTopicUtils.resolveDirectory(Paths.get("com/ixdaro/source/csv/private_"));
		assertTrue(Files.isRegularFile(fromClassPath.resolve("CsvTopicUtilsTest.class")));

		// A path found neither on disk nor on the class path is rejected with
		// IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> CsvTopicUtils.resolveDirectory(dir.resolve("missing")));
	}

	@Test
	void resolvesADirectoryOfAJarOnTheClassPath() throws Exception {
		final Path jar = dir.resolve("data.jar");
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
			out.putNextEntry(new JarEntry("in-jar/"));
			out.putNextEntry(new JarEntry("in-jar/a.csv"));
			out.write("1,a".getBytes());
		}
		final ClassLoader previous = Thread.currentThread().getContextClassLoader();
		try (URLClassLoader classLoader = new URLClassLoader(new URL[] {jar.toUri().toURL()}, previous)) {
			// The jar is reachable only through the context class loader; the finally block
			// restores the previous loader so other tests are unaffected.
			Thread.currentThread().setContextClassLoader(classLoader);
			// The returned path must be readable with Files, so it points into the jar's content.
			assertEquals("1,a", Files.readString(CsvTopicUtils.resolveDirectory(Paths.get("in-jar")).resolve("a.csv")));
		} finally {
			Thread.currentThread().setContextClassLoader(previous);
		}
	}

	@Test
	void registersTheParentDirectoryOfAFile() throws Exception {
		final Path file = Files.writeString(dir.resolve("a.csv"), "1");
		// With a null service the parent directory is still returned.
		assertEquals(dir, CsvTopicUtils.registerWatcherOnParentDirectory(null, (d, e) -> {}, file));
		try (WatcherService watcherService = new WatcherService()) {
			assertEquals(dir, CsvTopicUtils.registerWatcherOnParentDirectory(watcherService, (d, e) -> {}, file));
			// The registered key watches the parent directory, not the file.
			assertEquals(dir, watcherService.getRegistry().keySet().iterator().next().watchable());
		}
		// A bare file name has no parent, so the absolute working directory is used.
		assertEquals(Paths.get("").toAbsolutePath(), CsvTopicUtils.registerWatcherOnParentDirectory(null, (d, e) -> {}, Paths.get("a.csv")));
	}
}
