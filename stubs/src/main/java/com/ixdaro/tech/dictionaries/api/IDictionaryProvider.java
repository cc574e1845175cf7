/* Stand-in for the core library's dictionaries: the real interface is not in this project. */
package com.ixdaro.tech.dictionaries.api;

/** The dictionaries of the fields of a store. */
public interface IDictionaryProvider {

	/** The dictionary of a field, {@code null} if its values are not dictionarized. */
	IDictionary<?> getDictionary(int field);
}
