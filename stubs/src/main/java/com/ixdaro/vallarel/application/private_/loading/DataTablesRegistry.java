/* Stand-in for the application's registry of data tables and cloud plug-ins: the real application is not in this project. */
package com.ixdaro.vallarel.application.private_.loading;

import com.ixdaro.vallarel.application.internal.loading.cloud.CloudPlugin;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The data-table factories and the cloud plug-ins of the application, by key. */
public final class DataTablesRegistry {

	private static final Map<String, DataTableFactory<?>> FACTORIES = new ConcurrentHashMap<>();

	private static final Map<String, CloudPlugin<?, ?>> CLOUD_PLUGINS = new ConcurrentHashMap<>();

	private DataTablesRegistry() {}

	public static void register(final DataTableFactory<?> factory) {
		FACTORIES.put(factory.getKey(), factory);
	}

	public static void unregister(final String key) {
		FACTORIES.remove(key);
	}

	/** @return the factory of the key, {@code null} if none */
	public static DataTableFactory<?> get(final String key) {
		return FACTORIES.get(key);
	}

	public static void registerCloudPlugin(final CloudPlugin<?, ?> plugin) {
		CLOUD_PLUGINS.put(plugin.key(), plugin);
	}

	public static void unregisterCloudPlugin(final String key) {
		CLOUD_PLUGINS.remove(key);
	}

	/** @return the cloud plug-in of the key, {@code null} if none; raw, as the type of its objects is the caller's */
	@SuppressWarnings("rawtypes")
	public static CloudPlugin getCloudPlugin(final String key) {
		return CLOUD_PLUGINS.get(key);
	}

	public static Collection<CloudPlugin<?, ?>> getCloudPlugins() {
		return List.copyOf(CLOUD_PLUGINS.values());
	}
}
