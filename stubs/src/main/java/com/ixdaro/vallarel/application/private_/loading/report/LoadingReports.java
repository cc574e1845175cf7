/* Stand-in for the application's loading reports: the real application is not in this project. */
package com.ixdaro.vallarel.application.private_.loading.report;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The reports of the loads of the tables. */
public class LoadingReports {

	/**
	 * What happened to one message of a source.
	 *
	 * @param source the kind of source
	 * @param store the loaded store
	 * @param message the loaded file, query or topic
	 * @param lineCount the number of loaded lines
	 * @param durationInMs the duration of the load
	 * @param error the error, {@code null} if the load succeeded
	 */
	public record Report(String source, String store, String message, long lineCount, long durationInMs, String error) {}

	private final List<Report> reports = new CopyOnWriteArrayList<>();

	public void add(final Report report) {
		reports.add(report);
	}

	public List<Report> getReports() {
		return List.copyOf(reports);
	}
}
