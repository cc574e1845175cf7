/* Stand-in for the application's data source connections: the real application is not in this project. */
package com.ixdaro.vallarel.application.private_.loading.datasource;

/** How to connect to a data source. */
public interface ConnectionDefinition {

	/**
	 * A connection to a database through JDBC.
	 *
	 * @param url the JDBC URL
	 * @param password the password, {@code null} for none
	 * @param driverClassName the class of the JDBC driver
	 */
	record Jdbc(String url, String password, String driverClassName) implements ConnectionDefinition {}
}
