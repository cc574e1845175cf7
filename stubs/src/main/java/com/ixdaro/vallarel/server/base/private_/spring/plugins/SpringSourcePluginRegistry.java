/* Stand-in for the server's registry of Spring plug-ins: the real server is not in this project. */
package com.ixdaro.vallarel.server.base.private_.spring.plugins;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The Spring plug-ins whose configurations the server loads. */
public final class SpringSourcePluginRegistry {

	private static final List<SpringSourcePlugin> PLUGINS = new CopyOnWriteArrayList<>();

	private SpringSourcePluginRegistry() {}

	public static void register(final SpringSourcePlugin plugin) {
		PLUGINS.add(plugin);
	}

	public static void clear(final SpringSourcePlugin plugin) {
		PLUGINS.remove(plugin);
	}

	public static List<SpringSourcePlugin> getPlugins() {
		return List.copyOf(PLUGINS);
	}
}
