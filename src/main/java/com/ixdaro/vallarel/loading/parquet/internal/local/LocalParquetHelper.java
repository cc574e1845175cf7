package com.ixdaro.vallarel.loading.parquet.internal.local;

import com.ixdaro.vallarel.application.private_.util.files.LocalPath;
import com.ixdaro.vallarel.application.private_.util.files.PurePath;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.io.IOException;
import java.nio.file.Path;

import org.apache.parquet.hadoop.ParquetFileReader;
import org.apache.parquet.io.InputFile;
import org.apache.parquet.io.LocalInputFile;

/** Helper to open Parquet file from local paths */
public class LocalParquetHelper {

	/**
	 * The class holds only static helpers and is never instantiated.
	 */
	private LocalParquetHelper() {
	}

	/**
	 * Opens a Parquet file reader on the first file of the given {@link LocalPath}
	 */
	public static ParquetFileReader getFirstParquetFileReader(LocalPath pathOfDirectory) {
		try {
			// The caller owns the returned reader and must close it. The discovery visitor does
			// this with try-with-resources.
			return ParquetFileReader.open(getFirstFile(pathOfDirectory));
		} catch (IOException e) {
			throw new IxdaRoRuntimeException("Could not read Parquet file %s".formatted(pathOfDirectory.getPath()));
		}
	}

	/**
	 * Computes the first non-empty parquet file in the provided directory
	 * Recursively explores the directory until the first file found
	 *
	 * @param path path that is explored
	 * @return first {@link InputFile} detected, throws an Exception if no file is found
	 */
	public static InputFile getFirstFile(LocalPath path) {
		try {
			InputFile singleFile = doGetSingleFile(path);
			// A tree holding no non-empty, non-.crc file gets here and fails the load.
			if (singleFile == null) {
				throw new IxdaRoRuntimeException("Empty parquet file %s".formatted(path.getPath()));
			}
			return singleFile;
		} catch (IOException e) {
			throw new IxdaRoRuntimeException(
					"Cannot open parquet file " + path.getFileName(),
					e);
		}
	}

	/**
	 * Computes the first non-empty parquet file in the provided directory
	 * Recursively explores the directory until the first file found
	 *
	 * @param path path that is explored
	 * @return first {@link InputFile} detected, or null if no file is found
	 */
	private static InputFile doGetSingleFile(LocalPath path) throws IOException {
		// The first match in listing order wins, and schema discovery uses only that one file.
		for (PurePath localPath : path.listFilesRecursively()) {
			InputFile candidate = new LocalInputFile(Path.of(localPath.getPath()));
			// Zero-length files and .crc checksum files are skipped. Checking the length reads
			// file metadata for each candidate.
			if (candidate.getLength() != 0 && !localPath.getPath().endsWith(".crc")) {
				return candidate;
			}
		}
		return null;
	}
}
