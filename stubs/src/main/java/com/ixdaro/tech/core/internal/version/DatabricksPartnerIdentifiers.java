/* Stand-in for the core library's Databricks partner identification: the real class is not in this project. */
package com.ixdaro.tech.core.internal.version;

/** Adds the partner identifiers Databricks expects to its JDBC URLs. */
public final class DatabricksPartnerIdentifiers {

	private static final String USER_AGENT = ";UserAgentEntry=Ixdaro";

	private DatabricksPartnerIdentifiers() {}

	/** The URL with the partner identifiers for a Databricks URL, unchanged otherwise. */
	public static String addIdentifiersToJdbcUrl(final String url) {
		return url != null && url.startsWith("jdbc:databricks:") && !url.contains(USER_AGENT) ? url + USER_AGENT : url;
	}
}
