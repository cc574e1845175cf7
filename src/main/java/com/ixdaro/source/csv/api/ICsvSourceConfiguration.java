package com.ixdaro.source.csv.api;

/**
 * Configuration of a CSV source.
 *
 * @param <I> the type of identifier of the parsed resources
 */
public interface ICsvSourceConfiguration<I> {

	/** Whether the next file is parsed only after the previous one has been fully published. */
	boolean getSynchronousMode();
}
