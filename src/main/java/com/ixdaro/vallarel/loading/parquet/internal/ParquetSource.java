/*
 * Runs the Parquet parser over one cloud path. The generic entry point casts its context to
 * ParquetSourceContext and delegates to the typed overload. That overload unpacks the config,
 * executor, processing data and path from the context. It asks the cloud plugin named by the
 * path's plugin key for a channel factory, then hands the path, factory, field parsers and mapping
 * to the parser. A directory is parsed as a whole, while a single entity is parsed with a fresh
 * Hadoop configuration.
 */
package com.ixdaro.vallarel.loading.parquet.internal;

import com.ixdaro.vallarel.application.internal.loading.cloud.ACloudPath;
import com.ixdaro.vallarel.application.internal.loading.source.Source;
import com.ixdaro.vallarel.application.internal.loading.source.SourceContext;
import com.ixdaro.vallarel.application.private_.loading.DataTablesRegistry;
import com.ixdaro.cloud.common.api.CloudFetchingConfig;
import com.ixdaro.cloud.common.api.entity.ICloudEntity;
import com.ixdaro.cloud.common.api.entity.ICloudEntityChannelFactory;
import com.ixdaro.source.parquet.api.IParquetParser;
import com.ixdaro.source.parquet.api.IStoreToParquetMapping;
import com.ixdaro.source.parquet.api.parsers.IParquetFieldParsers;

import java.util.concurrent.ExecutorService;

import org.apache.parquet.conf.HadoopParquetConfiguration;

/** Source implementation for Parquet files */
public class ParquetSource implements Source {

  @Override
  public String getKey() {
    // Shares its key with ParquetSourcePlugin, which registers this source with SourceRegistry and
    // unregisters it by this key.
    return ParquetSourcePlugin.KEY;
  }

  @Override
  public <EntityT extends ICloudEntity> void processCloudPath(SourceContext context) {
    // The cast is unchecked, so a context of any other SourceContext type fails here with a
    // ClassCastException.
    processCloudPath((ParquetSourceContext<EntityT>) context);
  }

  public <EntityT extends ICloudEntity> void processCloudPath(ParquetSourceContext<EntityT> context) {
      final CloudFetchingConfig cloudConfig = context.cloudConfig();
      ExecutorService executorService = context.executorService();
      ParquetProcessingData processingData = context.parquetProcessingData();
      ACloudPath<EntityT, ?> cloudPath = context.cloudPath();
    ICloudEntityChannelFactory<EntityT> factory =
        createChannelFactory(cloudPath, cloudConfig, executorService);
    IParquetParser parser = processingData.parser();
    IParquetFieldParsers parsers = processingData.parsers();
    IStoreToParquetMapping mapping = processingData.mapping();
    // Directories go through the directory overload with no Hadoop configuration; a single file
    // gets a new HadoopParquetConfiguration on every call.
    if (cloudPath.isDirectory()) {
      parser.parse(cloudPath.toCloudDirectory(), factory, parsers, mapping);
    } else {
      parser.parse(
          cloudPath.toEntityPath(), new HadoopParquetConfiguration(), factory, parsers, mapping);
    }
  }

  private <EntityT extends ICloudEntity>
      ICloudEntityChannelFactory<EntityT> createChannelFactory(
          ACloudPath<EntityT, ?> cloudPath,
          CloudFetchingConfig cloudConfig,
          ExecutorService executorService) {
    final String pluginKey = cloudPath.getPluginKey();
    // The plugin key stored on the path picks the cloud plugin, so the channels are opened by the
    // same provider that produced the path.
    return DataTablesRegistry.getCloudPlugin(pluginKey).createChannelFactory(cloudConfig, executorService);
  }

  /**
   * Groups the parser, per-field parsers and store mapping that the context carries into
   * processCloudPath.
   */
  public record ParquetProcessingData(
          IParquetParser parser,
          IParquetFieldParsers parsers,
          IStoreToParquetMapping mapping) {}
}
