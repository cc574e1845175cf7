/*
 * Declares SqlPlugin as a value contributed under the Plugin type through IRegistryContributor;
 * the returned set is immutable and holds exactly one contribution, naming the class rather than
 * an instance.
 */
package com.ixdaro.vallarel.loading.sql.private_;

import com.ixdaro.vallarel.application.internal.plugins.Plugin;
import com.ixdaro.vallarel.loading.sql.internal.SqlPlugin;
import com.ixdaro.tech.core.avinternal.contributions.IPluginValueContribution;
import com.ixdaro.tech.core.avinternal.contributions.IRegistryContributor;
import com.ixdaro.tech.core.internal.contributions.impl.PluginValueContribution;

import java.util.Set;

public class RegistryContributions implements IRegistryContributor {

  @Override
  public Set<IPluginValueContribution> getPluginValueContributions() {
    return Set.of(new PluginValueContribution(Plugin.class, SqlPlugin.class));
  }
}
