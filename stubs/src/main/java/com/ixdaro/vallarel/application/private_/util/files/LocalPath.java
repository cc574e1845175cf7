/* Stand-in for the application's file paths: the real application is not in this project. */
package com.ixdaro.vallarel.application.private_.util.files;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/** The path of a local file or directory. */
public class LocalPath extends PurePath {

	public LocalPath(final String path, final Pattern regexPattern) {
		super(path, regexPattern);
	}

	/** @return the name of the file or directory */
	public String getFileName() {
		return Path.of(path).getFileName().toString();
	}

	/** @return the regular files under this path that match its pattern, in path order */
	public List<LocalPath> listFilesRecursively() {
		try (Stream<Path> files = Files.walk(Path.of(path))) {
			return files.filter(Files::isRegularFile)
					.map(Path::toString)
					.filter(file -> regexPattern == null || regexPattern.matcher(file).matches())
					.sorted()
					.map(file -> new LocalPath(file, regexPattern))
					.toList();
		} catch (final IOException e) {
			throw new IxdaRoRuntimeException("Cannot list the files of " + path, e);
		}
	}

	@Override
	public <R> R accept(final Visitor<R> visitor) {
		return visitor.visit(this);
	}
}
