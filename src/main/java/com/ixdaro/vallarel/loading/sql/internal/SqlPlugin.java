/*
 * Plugs JDBC loading into the application. install registers this plugin with the Spring source
 * plugin registry, registers a SQL data table factory and adds a logging health handler to the
 * shared health dispatcher. uninstall undoes those three steps. The Spring side pulls the JDBC
 * discovery configuration through getAdditionalSources. The handler is held in a field so that the
 * same instance added on install is the one removed on uninstall.
 */
package com.ixdaro.vallarel.loading.sql.internal;

import com.ixdaro.vallarel.application.internal.plugins.Plugin;
import com.ixdaro.vallarel.application.private_.loading.DataTablesRegistry;
import com.ixdaro.vallarel.loading.sql.private_.JdbcDataSourceDataModelServiceConfiguration;
import com.ixdaro.vallarel.loading.sql.private_.SqlDataSourceFactory;
import com.ixdaro.vallarel.server.base.private_.session.IApplicationSession;
import com.ixdaro.vallarel.server.base.private_.spring.plugins.SpringSourcePlugin;
import com.ixdaro.vallarel.server.base.private_.spring.plugins.SpringSourcePluginRegistry;
import com.ixdaro.source.jdbc.api.observability.LoggingJdbcHealthEventHandler;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.observability.api.health.IHealthEventDispatcher;

import java.util.List;

public final class SqlPlugin implements SpringSourcePlugin, Plugin {

  private static final String NAME = "JDBC";

  private static final List<Class<?>> SQL_SERVER_SOURCES =
      List.of(JdbcDataSourceDataModelServiceConfiguration.class);
  /**
   * Identifies the plugin to the framework and is distinct from NAME, which is the upper-case
   * display form.
   */
  private static final String KEY = "jdbc";

  private final LoggingJdbcHealthEventHandler healthEventHandler =
      new LoggingJdbcHealthEventHandler();

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public String key() {
    return KEY;
  }

  @Override
  public void install() {
    SpringSourcePluginRegistry.register(this);
    DataTablesRegistry.register(new SqlDataSourceFactory());
    IHealthEventDispatcher.INSTANCE.addEventHandler(healthEventHandler);
  }

  @Override
  public void uninstall() {
    SpringSourcePluginRegistry.clear(this);
    // Unregisters by SqlDataSourceFactory.KEY, so that constant must stay equal to the factory's
    // getKey value or the registration made in install stays behind.
    DataTablesRegistry.unregister(SqlDataSourceFactory.KEY);
    this.removeHealthEventHandler();
  }

  /**
   * Any IxdaRoRuntimeException from the dispatcher is swallowed, so uninstall returns normally
   * after both registries have been cleared.
   */
  private void removeHealthEventHandler() {
    try {
      IHealthEventDispatcher.INSTANCE.removeEventHandler(healthEventHandler);
    } catch (IxdaRoRuntimeException e) {
      // Failure to remove the handler is ignored
    }
  }

  @Override
  public List<Class<?>> getAdditionalSources(IApplicationSession applicationSession) {
    // Returns the same immutable one-element list for every session, naming the configuration
    // class that supplies the discovery service bean.
    return SQL_SERVER_SOURCES;
  }
}
