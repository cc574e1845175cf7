package com.ixdaro.cloud.common.api.entity;

import java.nio.channels.SeekableByteChannel;

/**
 * Opens channels over the content of cloud objects.
 *
 * @param <E> the type of the objects
 */
@FunctionalInterface
public interface ICloudEntityChannelFactory<E extends ICloudEntity> {

	/** Opens a channel over the content of the object at the given path. */
	SeekableByteChannel createChannel(ICloudEntityPath<E> path);
}
