package com.ixdaro.source.common.api;

/**
 * Translates a record of a source.
 *
 * @param <I> the type of the input records
 * @param <O> the type of the output
 * @param <C> the type of the context given to the column calculators
 */
public interface ITranslator<I, O, C> {

	/**
	 * The type C is not used here. It only names the context given to column calculators.
	 */
	O translate(I input);
}
