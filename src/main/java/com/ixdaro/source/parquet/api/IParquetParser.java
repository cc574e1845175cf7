package com.ixdaro.source.parquet.api;

import com.ixdaro.cloud.common.api.entity.ICloudDirectory;
import com.ixdaro.cloud.common.api.entity.ICloudEntity;
import com.ixdaro.cloud.common.api.entity.ICloudEntityChannelFactory;
import com.ixdaro.cloud.common.api.entity.ICloudEntityPath;
import com.ixdaro.database.datastore.api.transaction.NoTransactionException;
import com.ixdaro.source.parquet.api.parsers.IParquetFieldParsers;

import java.io.IOException;
import java.nio.file.Path;

import org.apache.parquet.conf.ParquetConfiguration;
import org.jspecify.annotations.Nullable;

/**
 * Parses Parquet files into the stores of a datastore, through {@link IStoreToParquetMapping
 * mappings}. The datastore must have an open transaction.
 */
public interface IParquetParser extends AutoCloseable {

	/**
	 * Parses a local Parquet file, or the Parquet files of a directory and its sub-directories.
	 *
	 * @param filepath The file or directory.
	 * @param parquetConfiguration The Parquet configuration.
	 * @param parsers Custom parsers of Parquet fields.
	 * @param firstMapping The mapping of a store.
	 * @param moreMappings The mappings of other stores fed by the same files.
	 */
	void parse(
			Path filepath,
			ParquetConfiguration parquetConfiguration,
			@Nullable IParquetFieldParsers parsers,
			IStoreToParquetMapping firstMapping,
			IStoreToParquetMapping... moreMappings)
			throws NoTransactionException, IOException;

	/** Parses the Parquet objects of a cloud directory and its sub-directories. */
	<EntityT extends ICloudEntity> void parse(
			ICloudDirectory<EntityT> directory,
			ICloudEntityChannelFactory<EntityT> factory,
			@Nullable IParquetFieldParsers parsers,
			IStoreToParquetMapping firstMapping,
			IStoreToParquetMapping... moreMappings)
			throws NoTransactionException;

	/** Parses the Parquet objects of a cloud directory and its sub-directories. */
	<EntityT extends ICloudEntity> void parse(
			ICloudDirectory<EntityT> directory,
			ParquetConfiguration parquetConfiguration,
			ICloudEntityChannelFactory<EntityT> factory,
			@Nullable IParquetFieldParsers parsers,
			IStoreToParquetMapping firstMapping,
			IStoreToParquetMapping... moreMappings)
			throws NoTransactionException;

	/** Parses a Parquet object of a cloud storage. */
	<EntityT extends ICloudEntity> void parse(
			ICloudEntityPath<EntityT> file,
			ICloudEntityChannelFactory<EntityT> factory,
			@Nullable IParquetFieldParsers parsers,
			IStoreToParquetMapping firstMapping,
			IStoreToParquetMapping... moreMappings)
			throws NoTransactionException;

	/** Parses a Parquet object of a cloud storage. */
	<EntityT extends ICloudEntity> void parse(
			ICloudEntityPath<EntityT> file,
			ParquetConfiguration parquetConfiguration,
			ICloudEntityChannelFactory<EntityT> factory,
			@Nullable IParquetFieldParsers parsers,
			IStoreToParquetMapping firstMapping,
			IStoreToParquetMapping... moreMappings)
			throws NoTransactionException;

	/**
	 * Narrows AutoCloseable.close to throw no checked exception, so a parser used in
	 * try-with-resources needs no catch for Exception.
	 */
	@Override
	void close();
}
