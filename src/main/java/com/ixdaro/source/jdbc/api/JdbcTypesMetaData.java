package com.ixdaro.source.jdbc.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Container for JDBC columns and their associated {@link java.sql.Types}
 * 
 * @param metaData map of column names to their JDBC types
 */
public record JdbcTypesMetaData(Map<String, Integer> metaData) {
  public List<String> columnNames(){
    // A new list is returned on each call, so callers can change it without touching metaData. Its
    // order follows the map's key iteration.
    return new ArrayList<String>(metaData.keySet());
  }
}
