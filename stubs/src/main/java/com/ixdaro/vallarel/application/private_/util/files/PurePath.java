/* Stand-in for the application's file paths: the real application is not in this project. */
package com.ixdaro.vallarel.application.private_.util.files;

import com.ixdaro.cloud.common.api.entity.ICloudEntity;
import com.ixdaro.vallarel.application.internal.loading.cloud.ACloudPath;

import java.util.regex.Pattern;

/** The path of a file or directory, local or in a cloud storage, with the pattern of the files to take under it. */
public abstract class PurePath {

	/** The path, without glob. */
	protected final String path;

	/** The pattern the paths of the files to take match, {@code null} for all. */
	protected final Pattern regexPattern;

	protected PurePath(final String path, final Pattern regexPattern) {
		this.path = path;
		this.regexPattern = regexPattern;
	}

	public String getPath() {
		return path;
	}

	public Pattern getRegexPattern() {
		return regexPattern;
	}

	/** Calls the method of the visitor for the kind of this path. */
	public abstract <R> R accept(Visitor<R> visitor);

	@Override
	public String toString() {
		return path + (regexPattern == null ? "" : " (" + regexPattern + ")");
	}

	/** Does something with a path, according to its kind. */
	public interface Visitor<R> {

		R visit(LocalPath localPath);

		<E extends ICloudEntity> R visit(ACloudPath<E, ?> cloudPath);
	}
}
