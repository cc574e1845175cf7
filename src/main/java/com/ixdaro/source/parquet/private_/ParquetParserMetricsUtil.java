package com.ixdaro.source.parquet.private_;

import com.ixdaro.source.common.internal.SourceObservabilityUtil;
import com.ixdaro.source.parquet.api.observability.IParquetParsingInfo;
import com.ixdaro.tech.core.internal.metrics.MetricsUtil;

import io.opentelemetry.api.common.Attributes;

/**
 * Tools to send metrics in the context of the Parquet source.
 */
public final class ParquetParserMetricsUtil {

    /** The source tag value to tag data as Parquet data. */
    public static final String PARQUET_SOURCE = "parquet";

    /**
     * Private because the class only holds static helpers.
     */
    private ParquetParserMetricsUtil() {
        // Prevent class instantiation
    }

    /**
     * Records data transaction metrics.
     *
     * @param parsingInfo information in the transaction.
     * @param storeName   the name of the store the data of the transaction go to. Will be saved as a tag.
     */
    public static void recordFetchingTransaction(
            final IParquetParsingInfo parsingInfo,
            final String storeName
    ) {
        // Both metrics share one tag set, so a store's file sum and ingested line sum carry the
        // same source and store tags.
        final Attributes tags = buildTags(storeName);
        MetricsUtil.sendSum(
                "loading.files",
                tags
        );
        // Adds the transaction's record count to the ingested lines sum for this store.
        MetricsUtil.sendSum(
                "loading.files.lines.ingested",
                tags, parsingInfo.getRecordCount()
        );

    }

    /**
     * Returns a list of tags to identify the source and store.
     *
     * @param storeName the name of the store the data of the transaction go to.
     * @return A list of tags.
     */
    public static Attributes buildTags(String storeName) {
        // Every metric from this source carries the fixed "parquet" source value next to the given
        // store name.
        return Attributes.of(
                SourceObservabilityUtil.SOURCE_TAG, PARQUET_SOURCE,
                SourceObservabilityUtil.STORE_NAME_TAG, storeName
        );
    }
}
