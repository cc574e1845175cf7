package com.ixdaro.cloud.common.api.entity.impl;

import com.ixdaro.cloud.common.api.entity.ICloudEntity;
import com.ixdaro.cloud.common.api.entity.ICloudEntityPath;

import lombok.EqualsAndHashCode;

/**
 * Base of the paths of objects, named by their bucket and name.
 *
 * @param <E> the type of the objects
 */
@EqualsAndHashCode
public abstract class AEntityPath<E extends ICloudEntity> implements ICloudEntityPath<E> {

	/** The name (key) of the object. */
	protected final String name;

	/** The bucket holding the object. */
	protected final String bucket;

	/**
	 * @param name the name of the object
	 * @param bucket the bucket holding the object
	 */
	protected AEntityPath(final String name, final String bucket) {
		// Lombok derives equals and hashCode from these two fields only, so paths with the same
		// bucket and name are equal whatever client they hold.
		this.name = name;
		this.bucket = bucket;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public E getEntity() {
		// Each call delegates again, so the entity and its metadata are fetched anew every time.
		return doGetEntity();
	}

	/** @return the object at this path, with its metadata */
	protected abstract E doGetEntity();

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [name=" + this.name + ", bucket=" + this.bucket + "]";
	}
}
