/* Stand-in for the in-memory database's record block options: the real database is not in this project. */
package com.ixdaro.database.datastore.api.transaction.advanced;

/** Options of the record blocks; the stand-in has only the defaults. */
public final class BlockOptions {

	private static final BlockOptions DEFAULTS = new BlockOptions();

	private BlockOptions() {}

	public static BlockOptions defaults() {
		return DEFAULTS;
	}
}
