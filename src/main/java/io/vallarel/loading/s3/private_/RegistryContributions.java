/*
 * Registers the AWS plug-in with the application: getPluginValueContributions returns one
 * contribution that binds AwsPlugin under the Plugin extension type.
 */
package io.vallarel.loading.s3.private_;

import com.ixdaro.tech.core.avinternal.contributions.IPluginValueContribution;
import com.ixdaro.tech.core.avinternal.contributions.IRegistryContributor;
import com.ixdaro.tech.core.internal.contributions.impl.PluginValueContribution;
import com.ixdaro.vallarel.application.internal.plugins.Plugin;

import io.vallarel.loading.s3.internal.AwsPlugin;

import java.util.Set;

/** Contributes the {@link AwsPlugin} to the plug-ins of the application. */
public class RegistryContributions implements IRegistryContributor {

  @Override
  public Set<IPluginValueContribution> getPluginValueContributions() {
    // Set.of gives an immutable one-element set, and a new contribution is built on each call.
    return Set.of(new PluginValueContribution(Plugin.class, AwsPlugin.class));
  }
}
