/* Stand-in for the core library's comparator type: the real interface is not in this project. */
package com.ixdaro.tech.core.api.ordering;

import java.util.Comparator;

/** Orders objects of a type, for instance the files of a source. */
public interface IComparator<T> extends Comparator<T> {
}
