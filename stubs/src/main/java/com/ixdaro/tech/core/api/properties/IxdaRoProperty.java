/* Stand-in for the core library's public property names: the real class is not in this project. */
package com.ixdaro.tech.core.api.properties;

/** Names of the system properties read through {@link PropertyRegistry}. */
public final class IxdaRoProperty {

	private IxdaRoProperty() {}

	/** Whether sources keep a parsing report. */
	public static final String PARSING_REPORT_ENABLED = "ixdaro.parsing.report.enabled";

	/** Maximum number of anomalies a CSV parsing report keeps per file. */
	public static final String CSV_PARSING_REPORT_MAX_ANOMALIES = "ixdaro.csv.parsing.report.max.anomalies";
}
