package com.ixdaro.source.common.api;

import java.nio.file.Path;
import java.nio.file.WatchEvent;
import java.util.List;

/** Object notified of the changes in the directories it is registered on in an {@link IWatcherService}. */
public interface IWatcher {

	/**
	 * Processes the events of a watched directory.
	 *
	 * @param watchedDirectory the directory the events happened in
	 * @param events the events, whose context is the path relative to that directory
	 */
	void process(Path watchedDirectory, List<WatchEvent<?>> events);
}
