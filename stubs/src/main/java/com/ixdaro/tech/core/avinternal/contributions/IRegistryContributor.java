/* Stand-in for the core library's registry contributions: the real interface is not in this project. */
package com.ixdaro.tech.core.avinternal.contributions;

import java.util.Set;

/** Contributes implementations to the registry of the application; found by {@link java.util.ServiceLoader}. */
public interface IRegistryContributor {

	Set<IPluginValueContribution> getPluginValueContributions();
}
