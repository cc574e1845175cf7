/*
 * Checks that the Parquet plugin singleton is registered under parquet, and that uninstall and
 * init remove and re-add both its source and its PARQUET data table factory.
 */
package com.ixdaro.vallarel.loading.parquet.internal;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.ixdaro.vallarel.application.internal.loading.source.SourceRegistry;
import com.ixdaro.vallarel.application.internal.plugins.Plugin;
import com.ixdaro.vallarel.application.private_.loading.DataTablesRegistry;
import com.ixdaro.vallarel.loading.parquet.internal.impl.ParquetDataTableFactory;

import org.junit.jupiter.api.Test;

class ParquetSourcePluginTest {

  @Test
  void installsAndUninstallsTheSourceAndTheDataTableFactory() {
    final ParquetSourcePlugin plugin = ParquetSourcePlugin.getInstance();
    assertSame(Plugin.get("parquet"), plugin);
    // Uninstalling first lets the test see init itself register both entries.
    plugin.uninstall();
    assertNull(SourceRegistry.get("parquet"));
    assertNull(DataTablesRegistry.get("PARQUET"));

    ParquetSourcePlugin.init();
    assertInstanceOf(ParquetSource.class, SourceRegistry.get("parquet"));
    assertInstanceOf(ParquetDataTableFactory.class, DataTablesRegistry.get("PARQUET"));

    // The test ends with the plugin uninstalled.
    plugin.uninstall();
    assertNull(SourceRegistry.get("parquet"));
    assertNull(DataTablesRegistry.get("PARQUET"));
  }
}
