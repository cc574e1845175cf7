package com.ixdaro.source.common.api.foundry.transform;

import com.ixdaro.source.common.api.foundry.operation.IDataLoadScope;

import java.util.Optional;
import java.util.OptionalLong;

/** Computes the value of a field from where the loaded data comes from. */
public interface IFieldCalculator {

	/** The name of the computed field. */
	String getFieldName();

	/** Computes the value of the field. */
	Object compute(IFieldContext context);

	/** Where the loaded data comes from. */
	interface IFieldContext {

		/**
		 * Empty when the loaded data is not read from a file.
		 */
		Optional<String> getCurrentFile();

		/**
		 * Empty when no line number is known.
		 */
		OptionalLong getCurrentLineInFile();

		IDataLoadScope getScope();
	}
}
