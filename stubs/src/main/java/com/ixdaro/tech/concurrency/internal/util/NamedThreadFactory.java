/* Stand-in for the core library's thread factory: the real class is not in this project. */
package com.ixdaro.tech.concurrency.internal.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/** Creates daemon threads named after a prefix and a sequence number. */
public class NamedThreadFactory implements ThreadFactory {

	private final String namePrefix;

	private final AtomicInteger count = new AtomicInteger();

	public NamedThreadFactory(final String namePrefix) {
		this.namePrefix = namePrefix;
	}

	@Override
	public Thread newThread(final Runnable runnable) {
		final Thread thread = new Thread(runnable, namePrefix + "-" + count.incrementAndGet());
		thread.setDaemon(true);
		return thread;
	}
}
