package com.ixdaro.vallarel.loading.parquet.internal;

import com.ixdaro.vallarel.application.internal.loading.cloud.ACloudPath;
import com.ixdaro.vallarel.application.internal.loading.source.SourceContext;
import com.ixdaro.cloud.common.api.CloudFetchingConfig;
import com.ixdaro.cloud.common.api.entity.ICloudEntity;

import java.util.concurrent.ExecutorService;

import lombok.Builder;

/**
 * Context object for processing Parquet cloud sources.
 *
 * @param cloudPath The cloud path to process.
 * @param cloudConfig The cloud fetching configuration
 * @param executorService The executor service for concurrent processing
 * @param parquetProcessingData The parser, field parsers and mapping to use
 */
@Builder
public record ParquetSourceContext<EntityT extends ICloudEntity>(ACloudPath<EntityT, ?> cloudPath, CloudFetchingConfig cloudConfig, ExecutorService executorService, ParquetSource.ParquetProcessingData parquetProcessingData)
        implements SourceContext {
}
