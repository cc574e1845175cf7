package com.ixdaro.source.csv.private_;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaro.source.common.api.impl.WatcherService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CsvTopicUtilsTest {

	@TempDir
	Path dir;

	@Test
	void resolvesDirectoriesFromTheFileSystemThenTheClassPath() {
		assertEquals(dir, CsvTopicUtils.resolveDirectory(dir));

		final Path fromClassPath = CsvTopicUtils.resolveDirectory(Paths.get("com/ixdaro/source/csv/private_"));
		assertTrue(Files.isRegularFile(fromClassPath.resolve("CsvTopicUtilsTest.class")));

		assertThrows(IllegalArgumentException.class, () -> CsvTopicUtils.resolveDirectory(dir.resolve("missing")));
	}

	@Test
	void registersTheParentDirectoryOfAFile() throws Exception {
		final Path file = Files.writeString(dir.resolve("a.csv"), "1");
		assertEquals(dir, CsvTopicUtils.registerWatcherOnParentDirectory(null, (d, e) -> {}, file));
		try (WatcherService watcherService = new WatcherService()) {
			assertEquals(dir, CsvTopicUtils.registerWatcherOnParentDirectory(watcherService, (d, e) -> {}, file));
			assertEquals(dir, watcherService.getRegistry().keySet().iterator().next().watchable());
		}
	}
}
