package com.ixdaro.source.jdbc.api;

import java.sql.Connection;
import java.sql.SQLException;

/** Supplier of JDBC connections. */
@FunctionalInterface
public interface IConnectionSupplier {

  /** Create a new JDBC connection. */
  Connection createConnection() throws SQLException;
}
