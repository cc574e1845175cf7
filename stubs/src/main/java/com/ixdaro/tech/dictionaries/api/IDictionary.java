/* Stand-in for the core library's dictionaries: the real interface is not in this project. */
package com.ixdaro.tech.dictionaries.api;

/** Values stored once, referred to by their position. */
public interface IDictionary<T> {

	T read(int position);
}
