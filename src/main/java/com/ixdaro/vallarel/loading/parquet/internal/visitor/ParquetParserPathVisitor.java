/*
 * Loads Parquet data from a local or cloud path into a target store. The constructor builds one
 * parser from the datastore, with a report handler for that store, the error mode, a file pattern
 * and a thread count. A local path is parsed directly with a Hadoop-backed configuration. A cloud
 * path goes to the registered Parquet source together with the parser, field parsers and mapping.
 * Either visit closes the parser in a finally block, whether the load succeeds or fails.
 */
package com.ixdaro.vallarel.loading.parquet.internal.visitor;

import com.ixdaro.vallarel.application.internal.DataManager;
import com.ixdaro.vallarel.application.internal.loading.cloud.ACloudPath;
import com.ixdaro.vallarel.application.internal.loading.source.Source;
import com.ixdaro.vallarel.application.internal.loading.source.SourceRegistry;
import com.ixdaro.vallarel.application.private_.util.files.LocalPath;
import com.ixdaro.vallarel.application.private_.util.files.PurePath;
import com.ixdaro.vallarel.loading.parquet.internal.ParquetSource;
import com.ixdaro.vallarel.loading.parquet.internal.ParquetSourceContext;
import com.ixdaro.vallarel.loading.parquet.internal.ParquetSourcePlugin;
import com.ixdaro.vallarel.loading.parquet.internal.cloud.CloudParquetHelper;
import com.ixdaro.vallarel.loading.parquet.internal.impl.ParquetMessageHandler;
import com.ixdaro.cloud.common.api.entity.ICloudEntity;
import com.ixdaro.database.datastore.api.transaction.NoTransactionException;
import com.ixdaro.source.common.internal.IInternalSource;
import com.ixdaro.source.parquet.api.IParquetParser;
import com.ixdaro.source.parquet.api.IStoreToParquetMapping;
import com.ixdaro.source.parquet.api.parsers.IParquetFieldParsers;
import com.ixdaro.source.parquet.internal.impl.ParquetParserBuilder;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.numalib.internal.platform.IPlatform;

import java.io.IOException;
import java.nio.file.Path;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configuration;
import org.apache.parquet.conf.HadoopParquetConfiguration;
import org.apache.parquet.conf.ParquetConfiguration;

/**
 * Visitor used to visit a {@link PurePath} in order to parse it
 */
public class ParquetParserPathVisitor implements PurePath.Visitor<Void> {

  /** Field parser for the parquet fields */
  private final IParquetFieldParsers parsers;
  /** Mapping from Parquet to store */
  private final IStoreToParquetMapping mapping;

  /** Parser used to parse the parquet */
  private final IParquetParser parser;

  public ParquetParserPathVisitor(
      DataManager dataManager,
      String storeToFeed,
      IParquetFieldParsers parsers,
      IStoreToParquetMapping mapping,
      Pattern pattern,
      IInternalSource.ErrorHandling errorHandling
  ) {
    this.parsers = parsers;
    this.mapping = mapping;

    // Statistics from this parser are recorded in the loading reports under the name of the store
    // being fed.
    ParquetMessageHandler messageHandler = new ParquetMessageHandler(
        dataManager.getDatabaseSchemaManager().getLoadingReports(),
        storeToFeed
    );

    this.parser =
        new ParquetParserBuilder(dataManager.getDatabaseHolder().getDatastore())
            .withErrorHandling(errorHandling)
            .withMessageHandler(messageHandler)
            .withNumberOfThreads(getNumParserThreads())
            .withPattern(pattern)
            .build();
  }

  /**
   * The count is 83% of the processors, truncated, with a floor of 2: 12 processors give 9.96, so
   * 9 threads, and 1 or 2 processors give 2.
   */
  private static int getNumParserThreads() {
    return (int) Math.max(2, IPlatform.CURRENT_PLATFORM.getProcessorCount() * 0.83);
  }

  @Override
  public Void visit(LocalPath localPath) {
    // A fresh default Hadoop Configuration is wrapped so the Parquet API can read the local files.
    ParquetConfiguration conf = new HadoopParquetConfiguration(new Configuration());

    try {
      parser.parse(
          Path.of(localPath.getPath()),
          conf,
          parsers,
          mapping
      );
    } catch (NoTransactionException | IOException e) {
      // A missing transaction and an I/O failure are both rethrown unchecked, with the path in the
      // message.
      throw new IxdaRoRuntimeException("Failed to parse local parquet file " + localPath, e);
    } finally {
      // The parser is closed even when parsing throws.
      parser.close();
    }
    return null;
  }

  @Override
  public <EntityT extends ICloudEntity> Void visit(ACloudPath<EntityT, ?> cloudPath) {
    try {
      // The Parquet source is looked up by its plugin key on every cloud visit.
      Source source = SourceRegistry.get(ParquetSourcePlugin.KEY);

      // Bundles the parser built in the constructor with the field parsers and mapping, so the
      // source parses cloud files the same way as local ones.
      ParquetSource.ParquetProcessingData processingData =
          new ParquetSource.ParquetProcessingData(parser, parsers, mapping);

      // The cloud configuration and the shared executor both come from CloudParquetHelper rather
      // than from this visitor.
      ParquetSourceContext<EntityT> context = ParquetSourceContext
          .<EntityT>builder()
              .cloudPath(cloudPath)
              .cloudConfig(CloudParquetHelper.getCloudConfig())
              .executorService(CloudParquetHelper.EXECUTOR_SERVICE)
              .parquetProcessingData(processingData)
          .build();

      source.processCloudPath(context);
    } finally {
      // The parser is closed once processCloudPath returns or throws.
      parser.close();
    }
    return null;
  }
}
