package com.ixdaro.source.csv.private_;

import com.ixdaro.database.internal.LoggerSwitcher;
import com.ixdaro.source.common.api.IWatcher;
import com.ixdaro.source.common.api.IWatcherService;
import com.ixdaro.source.common.api.SourceLoggerConstants;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Helpers resolving the directories of CSV topics, either on disk or from the classpath.
 */
public class CsvTopicUtils {
    /** Logger. */
    private static final Logger OLD_LOGGER = Logger.getLogger(CsvTopicUtils.class.getName());

    /**
     * Centralized logger for common open-source modules (csv, parquet...).
     *
     * <p>Each module can then toggle that logger level.
     */
    private static final Logger LOGGER = SourceLoggerConstants.CSV_LOGGER;

    private CsvTopicUtils() {}
    /**
     * Directly returns the given path unless it does not exist as a directory on the filesystem, in
     * which case it is considered as a reference to a directory in a jar and is resolved from the
     * classpath to find the corresponding URL.
     *
     * @param directory the directory to resolve
     * @return the corresponding directory path
     */
    public static Path resolveDirectory(Path directory) {
        Path candidate = directory;
        // An existing directory is used as it is. The classpath is searched only otherwise.
        if (!Files.isDirectory(directory)) {
            // Look into classpath
            final ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
            final URL url = resolvePathFromClassPath(directory.toString(), classLoader);
            if (url == null
                    || !Files.isDirectory(candidate = toPath(URI.create(url.toExternalForm())))) {
                throw new IllegalArgumentException("'" + directory + "' could not be resolved to a directory.");
            }
        }
        return candidate;
    }

    /** @return the path of the URI, opening first the file system of the jar that holds it if none is open */
    private static Path toPath(final URI uri) {
        try {
            // For a URI inside a jar this throws FileSystemNotFoundException until a file system
            // for that jar is open.
            return Paths.get(uri);
        } catch (final FileSystemNotFoundException e) {
            try {
                // Left open: the topics read the directory from it
                FileSystems.newFileSystem(uri, Map.of());
            } catch (final IOException ex) {
                throw new UncheckedIOException(ex);
            }
            return Paths.get(uri);
        }
    }
    /**
     * Returns null when the path is not found or the lookup throws. The exception is only logged
     * at finest level.
     */
    public static URL resolvePathFromClassPath(final String path, final ClassLoader classLoader) {
        URL url = null;

        try {
            url = classLoader.getResource(path);
        } catch (final Exception e) {
            LoggerSwitcher.finest(
                    OLD_LOGGER, LOGGER, () -> "Suppressed an exception because path '" + path + "' was not found in the classpath.", e);
        }

        return url;
    }

    /**
     * Registers a watcher on the parent directory of the given monitored object.
     *
     * @param watcherService The watcher service to register the parent directory on.
     * @param monitored The monitored object to register the directory for.
     * @param file The monitored file.
     * @return The parent directory of the given monitored object.
     */
    public static Path registerWatcherOnParentDirectory(
            IWatcherService watcherService, IWatcher monitored, Path file) {
        // A path with a single name has no parent, so it is made absolute first: "data.csv" gives
        // the working directory.
        Path parentDirectory = file.getParent() != null ? file.getParent() : file.toAbsolutePath().getParent();
        // The parent directory may itself live in the classpath.
        parentDirectory = resolveDirectory(parentDirectory);

        // Register with the watcher service
        if (watcherService != null) {
            watcherService.register(monitored, parentDirectory);
        }

        return parentDirectory;
    }
}
