/*
 * Registers the Parquet source plug-in with the application: getPluginValueContributions returns
 * one contribution that binds ParquetSourcePlugin under the Plugin extension type.
 */
package com.ixdaro.vallarel.loading.parquet.private_;

import com.ixdaro.tech.core.avinternal.contributions.IPluginValueContribution;
import com.ixdaro.tech.core.avinternal.contributions.IRegistryContributor;
import com.ixdaro.tech.core.internal.contributions.impl.PluginValueContribution;
import com.ixdaro.vallarel.application.internal.plugins.Plugin;
import com.ixdaro.vallarel.loading.parquet.internal.ParquetSourcePlugin;

import java.util.Set;

/** Contributes the {@link ParquetSourcePlugin} to the plug-ins of the application. */
public class RegistryContributions implements IRegistryContributor {

  @Override
  public Set<IPluginValueContribution> getPluginValueContributions() {
    // Set.of gives an immutable one-element set, and a new contribution is built on each call.
    return Set.of(new PluginValueContribution(Plugin.class, ParquetSourcePlugin.class));
  }
}
