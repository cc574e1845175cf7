package com.ixdaro.source.jdbc.internal;

import com.ixdaro.source.jdbc.api.IConnectionSupplier;
import com.ixdaro.source.jdbc.api.IJdbcSource;
import com.ixdaro.tech.core.internal.version.DatabricksPartnerIdentifiers;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import lombok.ToString;

/** A simple implementation of {@link IConnectionSupplier}. */
@ToString(onlyExplicitlyIncluded = true)
public class SimpleConnectionSupplier implements IConnectionSupplier {

  @ToString.Include private final String url;
  @ToString.Include private final String username;
  /**
   * Only fields marked with ToString.Include are printed, so the password and driver class never
   * appear in the generated string.
   */
  private final String password;
  private final String driverClass;

  /**
   * Constructor.
   *
   * @param url The JDBC URI of the data-source to connect to.
   * @param username The username used to connect.
   * @param password The password used to connect.
   * @param driverClass The JDBC driver class to load.
   */
  public SimpleConnectionSupplier(
      final String url, final String username, final String password, final String driverClass) {
    super();
    // The stored URL is the one returned with the partner identifiers added, so both toString and
    // every connection use that amended URL rather than the argument.
    this.url = DatabricksPartnerIdentifiers.addIdentifiersToJdbcUrl(url);
    this.username = username;
    this.password = password;
    this.driverClass = driverClass;
  }

  @Override
  public Connection createConnection() throws SQLException {
    // The driver is loaded on every call, before DriverManager looks it up, so the first
    // connection does not depend on the driver being registered elsewhere.
    IJdbcSource.loadJdbcDriver(this.driverClass);
    return DriverManager.getConnection(this.url, this.username, this.password);
  }
}
