/*
 * Factory registered by SqlPlugin under the key "JDBC" that builds a SqlDataTable for the store
 * being fed. Each call converts the raw source-specific parameter map into SqlLoadingParams before
 * construction.
 */
package com.ixdaro.vallarel.loading.sql.private_;

import com.ixdaro.vallarel.application.internal.DataManager;
import com.ixdaro.vallarel.application.internal.loading.impl.LoadingParams;
import com.ixdaro.vallarel.application.private_.loading.DataTableFactory;

import java.util.Map;

public class SqlDataSourceFactory implements DataTableFactory<SqlDataTable> {

  /**
   * SqlPlugin.uninstall unregisters the factory with this constant, so it must match what getKey
   * returns.
   */
  public static final String KEY = "JDBC";

  @Override
  public String getKey() {
    return KEY;
  }

  @Override
  public SqlDataTable createTable(
      DataManager dataManager,
      String storeToFeed,
      LoadingParams loadingParams,
      Map<String, Object> sourceSpecificParams) {
    // deserializeMap turns the loosely typed map into a SqlLoadingParams object; the other
    // arguments are passed through unchanged.
    return new SqlDataTable(
        dataManager,
        storeToFeed,
        loadingParams,
        DataTableFactory.deserializeMap(sourceSpecificParams, SqlLoadingParams.class));
  }
}
