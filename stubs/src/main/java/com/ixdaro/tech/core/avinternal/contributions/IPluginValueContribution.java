/* Stand-in for the core library's registry contributions: the real interface is not in this project. */
package com.ixdaro.tech.core.avinternal.contributions;

/** An implementation contributed for an extension type. */
public interface IPluginValueContribution {

	/** The extension type. */
	Class<?> getPluginType();

	/** The implementation, instantiated with its public no-arg constructor. */
	Class<?> getImplementation();
}
