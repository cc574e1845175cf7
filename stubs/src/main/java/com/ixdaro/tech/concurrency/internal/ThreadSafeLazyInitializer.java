/* Stand-in for the core library's lazy initializers: the real class is not in this project. */
package com.ixdaro.tech.concurrency.internal;

import java.util.function.Supplier;

/** A value created once, on its first use from any thread. */
public class ThreadSafeLazyInitializer<T> implements ILazyInitializer<T> {

	private final Supplier<T> supplier;

	private volatile T value;

	public ThreadSafeLazyInitializer(final Supplier<T> supplier) {
		this.supplier = supplier;
	}

	@Override
	public T get() {
		T result = value;
		if (result == null) {
			synchronized (this) {
				result = value;
				if (result == null) {
					result = supplier.get();
					value = result;
				}
			}
		}
		return result;
	}
}
