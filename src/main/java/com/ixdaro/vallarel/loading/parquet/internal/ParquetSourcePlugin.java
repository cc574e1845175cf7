package com.ixdaro.vallarel.loading.parquet.internal;

import com.ixdaro.vallarel.application.internal.loading.source.SourceRegistry;
import com.ixdaro.vallarel.application.internal.plugins.Plugin;
import com.ixdaro.vallarel.application.private_.loading.DataTablesRegistry;
import com.ixdaro.vallarel.loading.parquet.internal.impl.ParquetDataTableFactory;
import com.ixdaro.source.parquet.api.observability.impl.LoggingParquetHealthHandler;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.observability.api.health.IHealthEventDispatcher;

/**
 * Plugin to add support for loading an Vallarel table from a parquet file or directory of parquet
 * files.
 *
 * <p>Once installed, it also registers a handler logging Parquet health events.
 *
 * @see LoggingParquetHealthHandler
 */
public final class ParquetSourcePlugin implements Plugin {

  private static final String NAME = "Parquet";

  /** Key of {@link ParquetSourcePlugin}. */
  public static final String KEY = "parquet";

  /**
   * The same source instance is registered on install and unregistered by its key on uninstall, so
   * the two calls stay paired.
   */
  private final ParquetSource source = new ParquetSource();

  /**
   * One handler instance is kept so that uninstall removes exactly the handler that install added.
   */
  private final LoggingParquetHealthHandler healthEventHandler = new LoggingParquetHealthHandler();

  /** Installs {@link ParquetSourcePlugin}. */
  public static void init() {
    getInstance().install();
  }

  /** Returns the plugin instance registered under {@link #KEY}. */
  public static ParquetSourcePlugin getInstance() {
    // The cast fails if the plugin registered under KEY is of another class.
    return (ParquetSourcePlugin) Plugin.get(KEY);
  }

  @Override
  public void install() {
    SourceRegistry.register(source);

    DataTablesRegistry.register(new ParquetDataTableFactory());

    IHealthEventDispatcher.INSTANCE.addEventHandler(healthEventHandler);
  }

  @Override
  public void uninstall() {
    SourceRegistry.unregister(source.getKey());
    DataTablesRegistry.unregister(ParquetDataTableFactory.KEY);

    removeHealthEventHandler();
  }

  /**
   * A failure here is swallowed so that uninstall still completes once the registry entries are
   * gone.
   */
  private void removeHealthEventHandler() {
    try {
      IHealthEventDispatcher.INSTANCE.removeEventHandler(healthEventHandler);
    } catch (IxdaRoRuntimeException e) {
      // A failure to remove the handler is ignored.
    }
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public String key() {
    return KEY;
  }
}
