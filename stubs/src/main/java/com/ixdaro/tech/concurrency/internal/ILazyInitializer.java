/* Stand-in for the core library's lazy initializers: the real interface is not in this project. */
package com.ixdaro.tech.concurrency.internal;

/** A value created on its first use. */
public interface ILazyInitializer<T> {

	T get();
}
