/* Stand-in for the application's loading report handler: the real application is not in this project. */
package com.ixdaro.vallarel.application.private_.loading.report;

import com.ixdaro.source.common.api.report.IMessageHandler;
import com.ixdaro.source.common.api.report.IPublicationInfo;

/**
 * Writes the publications and errors of the messages of a source into the {@link LoadingReports}.
 *
 * @param <I> the identifier type of the messages
 * @param <P> the type of the publication information
 */
public abstract class AMessageHandlerForReport<I, P> implements IMessageHandler<I> {

	private final String sourceKey;

	private final LoadingReports loadingReports;

	private final String storeName;

	protected AMessageHandlerForReport(final String sourceKey, final LoadingReports loadingReports, final String storeName) {
		this.sourceKey = sourceKey;
		this.loadingReports = loadingReports;
		this.storeName = storeName;
	}

	/** @return the name of a message in the report */
	protected abstract String getKey(I messageId);

	protected abstract long getLineCount(P info);

	protected abstract long getDurationInMs(P info);

	/** @return the error message written in the report */
	protected String cleanMessageInfo(final Throwable error) {
		return String.valueOf(error.getMessage());
	}

	@Override
	public void onMessageStarted(final I messageId) {
		// only the outcome of the messages is reported
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onMessagePublished(final I messageId, final IPublicationInfo info) {
		final P publication = (P) info;
		loadingReports.add(new LoadingReports.Report(
				sourceKey, storeName, getKey(messageId), getLineCount(publication), getDurationInMs(publication), null));
	}

	@Override
	public void onError(final I messageId, final Throwable error) {
		loadingReports.add(new LoadingReports.Report(sourceKey, storeName, getKey(messageId), 0, 0, cleanMessageInfo(error)));
	}
}
