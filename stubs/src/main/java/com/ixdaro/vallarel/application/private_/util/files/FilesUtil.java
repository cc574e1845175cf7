/* Stand-in for the application's path parsing: the real application is not in this project. */
package com.ixdaro.vallarel.application.private_.util.files;

import com.ixdaro.vallarel.application.internal.loading.cloud.ACloudPath;
import com.ixdaro.vallarel.application.internal.loading.cloud.CloudPlugin;
import com.ixdaro.vallarel.application.private_.loading.DataTablesRegistry;

import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

/** Parses the paths given to the data tables. */
public final class FilesUtil {

	private FilesUtil() {}

	/**
	 * A path split at its first level holding a glob character.
	 *
	 * @param absolutePath the levels before it, made absolute for a local path
	 * @param globPattern the levels from it, {@code null} if the path has no glob
	 */
	public record AbsolutePathAndGlobPattern(String absolutePath, String globPattern) {}

	/** Splits a path such as {@code /data/2024-*}{@code /*.parquet} into {@code /data} and {@code 2024-*}{@code /*.parquet}. */
	public static AbsolutePathAndGlobPattern splitGlobfreeAbsolutePathAndGlobPattern(final String path) {
		final int glob = firstGlobCharacter(path);
		final int split = glob < 0 ? path.length() : path.lastIndexOf('/', glob);
		final String globFree = path.substring(0, Math.max(split, 0));
		final String absolute = globFree.contains("://") ? globFree : Path.of(globFree).toAbsolutePath().toString();
		return new AbsolutePathAndGlobPattern(absolute, glob < 0 ? null : path.substring(split + 1));
	}

	/**
	 * @param encryptionConfig the client-side encryption configuration of cloud paths, {@code null} for none
	 * @param globPattern the glob of the files under the path, {@code null} for all
	 * @param absolutePath the path without glob
	 * @param extensions extensions of the files to take (the callers give none: the glob chooses the files)
	 * @return the path of the first cloud plug-in that parses it, else a local path
	 */
	public static PurePath parsePath(
			final Map<String, Object> encryptionConfig,
			final String globPattern,
			final String absolutePath,
			final String[] extensions) {
		for (final CloudPlugin<?, ?> plugin : DataTablesRegistry.getCloudPlugins()) {
			final Optional<? extends ACloudPath<?, ?>> cloudPath = plugin.parsePath(absolutePath, globPattern, encryptionConfig);
			if (cloudPath.isPresent()) {
				return cloudPath.get();
			}
		}
		return new LocalPath(absolutePath,
				globPattern == null ? null : Pattern.compile(Pattern.quote(absolutePath) + "/" + globToRegex(globPattern)));
	}

	/** @return the regular expression of a glob: {@code **} any path, {@code *} and {@code ?} within a level, {@code {a,b}} alternatives */
	public static String globToRegex(final String glob) {
		final StringBuilder regex = new StringBuilder();
		for (int i = 0; i < glob.length(); i++) {
			final char c = glob.charAt(i);
			if (c == '*' && i + 1 < glob.length() && glob.charAt(i + 1) == '*') {
				regex.append(".*");
				i++;
			} else if (c == '*') {
				regex.append("[^/]*");
			} else if (c == '?') {
				regex.append("[^/]");
			} else if (c == '{' || c == '}') {
				regex.append(c == '{' ? "(" : ")");
			} else if (c == ',') {
				regex.append('|');
			} else {
				regex.append(Pattern.quote(String.valueOf(c)));
			}
		}
		return regex.toString();
	}

	private static int firstGlobCharacter(final String path) {
		for (int i = 0; i < path.length(); i++) {
			if ("*?{[".indexOf(path.charAt(i)) >= 0) {
				return i;
			}
		}
		return -1;
	}
}
