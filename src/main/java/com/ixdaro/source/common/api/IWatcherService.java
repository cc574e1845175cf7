package com.ixdaro.source.common.api;

import java.io.Closeable;
import java.nio.file.Path;
import java.nio.file.WatchKey;

/** Service watching directories and dispatching their changes to {@link IWatcher watchers}. */
public interface IWatcherService extends Closeable {

	/** Registers the watcher on the given directory and all its sub-directories. */
	void registerAll(IWatcher watcher, Path path);

	/** Registers the watcher on the given directory. */
	WatchKey register(IWatcher watcher, Path path);

	/** Unregisters the watcher from all its directories. */
	void unregister(IWatcher watcher);

	/** Stops sending events to the watcher until it is {@link #resumeWatcher(IWatcher) resumed}. */
	void pauseWatcher(IWatcher watcher);

	/** Sends events to a {@link #pauseWatcher(IWatcher) paused} watcher again. */
	void resumeWatcher(IWatcher watcher);

	/** Whether the watcher is paused. */
	boolean isWatcherPaused(IWatcher watcher);
}
