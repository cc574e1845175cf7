/* Stand-in for the core library's epoch (database version): the real interface is not in this project. */
package com.ixdaro.tech.mvcc.api;

/** A committed version of a database. */
public interface IEpoch {

	/** Name of the main branch. */
	String MASTER_BRANCH_NAME = "master";

	/** Id of the epoch, incremented by each commit. */
	long getEpochId();
}
