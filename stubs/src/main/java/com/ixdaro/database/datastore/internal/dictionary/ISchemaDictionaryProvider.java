/* Stand-in for the in-memory database's dictionaries: the real database is not in this project. */
package com.ixdaro.database.datastore.internal.dictionary;

import com.ixdaro.tech.dictionaries.api.IDictionaryProvider;

/** The dictionaries of the fields of each store. */
public interface ISchemaDictionaryProvider {

	IDictionaryProvider getStoreDictionaries(String store);
}
