/* Stand-in for the core library's vectors: the real interface is not in this project. */
package com.ixdaro.tech.chunks.api.vectors;

/** A fixed-size sequence of values, the value of an array field. */
public interface IVector {

	int size();

	Object read(int index);
}
