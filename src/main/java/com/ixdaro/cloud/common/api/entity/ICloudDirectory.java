package com.ixdaro.cloud.common.api.entity;

import java.util.List;

/**
 * A directory (prefix of object names) in a cloud storage.
 *
 * @param <E> the type of the objects
 */
public interface ICloudDirectory<E extends ICloudEntity> {

	/** The objects of the directory, including those of its sub-directories when recursive. */
	List<ICloudEntityPath<E>> listEntities(boolean recursive);

	/** The direct sub-directories. */
	List<ICloudDirectory<E>> listDirectories();

	/** A sub-directory. */
	ICloudDirectory<E> getSubDirectory(String name);

	/** The path of an object of this directory. */
	ICloudEntityPath<E> getEntity(String name);

	/** Creates the container of the directory if it does not exist. */
	void createIfNotExist();
}
