/*
 * Reports Parquet parsing results to the shared loading-report handler under the "PARQUET" label
 * for one store. Each IParquetParsingInfo supplies the record count and elapsed time, keys pass
 * through unchanged, and a failure is reduced to its message text.
 */
package com.ixdaro.vallarel.loading.parquet.internal.impl;

import com.ixdaro.vallarel.application.private_.loading.report.AMessageHandlerForReport;
import com.ixdaro.vallarel.application.private_.loading.report.LoadingReports;
import com.ixdaro.source.parquet.api.observability.IParquetParsingInfo;

/** {@link AMessageHandlerForReport} for the Parquet source */
public class ParquetMessageHandler
    extends AMessageHandlerForReport<String, IParquetParsingInfo> {

	public ParquetMessageHandler(
	    final LoadingReports loadingReports, final String storeName) {
		super("PARQUET", loadingReports, storeName);
	}

	@Override
	protected long getLineCount(final IParquetParsingInfo messageInfo) {
		return messageInfo.getRecordCount();
	}

	@Override
	protected long getDurationInMs(final IParquetParsingInfo messageInfo) {
		// Duration.toMillis truncates, so 1.9 ms is reported as 1.
		return messageInfo.getElapsedTime().toMillis();
	}

	@Override
	protected String getKey(final String initKey) {
		return initKey;
	}

	/**
	 * Throwable.getMessage can return null, so a failure without a message is recorded as null.
	 */
	protected String cleanMessageInfo(final Throwable messageInfo) {
		return messageInfo.getMessage();
	}
}
