/* Stand-in for the core library's registry contributions: the real class is not in this project. */
package com.ixdaro.tech.core.internal.contributions.impl;

import com.ixdaro.tech.core.avinternal.contributions.IPluginValueContribution;

import lombok.Value;

/** An implementation contributed for an extension type. */
@Value
public class PluginValueContribution implements IPluginValueContribution {

	Class<?> pluginType;

	Class<?> implementation;
}
