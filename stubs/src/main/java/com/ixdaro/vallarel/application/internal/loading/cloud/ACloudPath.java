/* Stand-in for the application's cloud paths: the real application is not in this project. */
package com.ixdaro.vallarel.application.internal.loading.cloud;

import com.ixdaro.cloud.common.api.CloudFetchingConfig;
import com.ixdaro.cloud.common.api.entity.ICloudDirectory;
import com.ixdaro.cloud.common.api.entity.ICloudEntity;
import com.ixdaro.cloud.common.api.entity.ICloudEntityPath;
import com.ixdaro.cloud.common.internal.fetch.impl.AConcurrentlyFetchingChannel;
import com.ixdaro.vallarel.application.private_.util.files.PurePath;

import java.util.Collection;
import java.util.concurrent.ExecutorService;
import java.util.regex.Pattern;

/**
 * The path of an object or directory in a cloud storage.
 *
 * @param <E> the type of the objects of the storage
 * @param <C> the type of the client of the storage
 */
public abstract class ACloudPath<E extends ICloudEntity, C> extends PurePath {

	protected ACloudPath(final String path, final Pattern regexPattern) {
		super(path, regexPattern);
	}

	/** Whether the path is a directory (prefix) rather than an object. */
	public abstract boolean isDirectory();

	public abstract ICloudDirectory<E> toCloudDirectory();

	public abstract ICloudEntityPath<E> toEntityPath();

	/** The key of the cloud plug-in of this storage. */
	public abstract String getPluginKey();

	/** @return the objects under this path that match its pattern */
	public abstract Collection<? extends ACloudPath<E, C>> listFilesRecursively();

	/** @return a channel over the content of the object of this path */
	public abstract AConcurrentlyFetchingChannel<E> toFetchingChannel(CloudFetchingConfig config, ExecutorService executorService);

	@Override
	public <R> R accept(final Visitor<R> visitor) {
		return visitor.visit(this);
	}
}
