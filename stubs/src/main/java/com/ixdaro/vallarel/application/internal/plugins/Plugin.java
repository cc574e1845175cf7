/* Stand-in for the application's plug-in type: the real application is not in this project. */
package com.ixdaro.vallarel.application.internal.plugins;

import com.ixdaro.tech.core.avinternal.contributions.IRegistryContributor;

import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

/** A plug-in of the application, contributed by a {@link IRegistryContributor}. */
public interface Plugin {

	/** The plug-ins contributed for this type, instantiated once, by key. */
	Map<String, Plugin> PLUGINS = loadPlugins();

	/** @return the plug-in of the given key, {@code null} if none is contributed */
	static Plugin get(final String key) {
		return PLUGINS.get(key);
	}

	private static Map<String, Plugin> loadPlugins() {
		final Map<String, Plugin> plugins = new HashMap<>();
		for (final IRegistryContributor contributor : ServiceLoader.load(IRegistryContributor.class)) {
			contributor.getPluginValueContributions().stream()
					.filter(contribution -> contribution.getPluginType() == Plugin.class)
					.forEach(contribution -> {
						try {
							final Plugin plugin = (Plugin) contribution.getImplementation().getConstructor().newInstance();
							plugins.put(plugin.key(), plugin);
						} catch (final ReflectiveOperationException e) {
							throw new IllegalStateException("Cannot create the plug-in " + contribution.getImplementation(), e);
						}
					});
		}
		return Map.copyOf(plugins);
	}

	void install();

	void uninstall();

	String getName();

	String key();
}
