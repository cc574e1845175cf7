package com.ixdaro.cloud.common.api.entity.impl;

import com.ixdaro.cloud.common.api.entity.ICloudDirectory;
import com.ixdaro.cloud.common.api.entity.ICloudEntity;

import lombok.EqualsAndHashCode;

/**
 * Base of the directories, named by the prefix of the names of their objects.
 *
 * @param <E> the type of the objects
 */
@EqualsAndHashCode
public abstract class ACloudDirectory<E extends ICloudEntity> implements ICloudDirectory<E> {

	/** The separator of the levels of the object names. */
	protected static final String DELIMITER = "/";

	/** The prefix of the names of the objects of this directory, empty or ending with the delimiter. */
	protected final String prefix;

	/** @param prefix the prefix of the names of the objects of this directory */
	protected ACloudDirectory(final String prefix) {
		this.prefix = prefix;
	}

	/** @return the prefix of the given sub-directory */
	protected String getSubDirectoryFullName(final String name) {
		// The delimiter is added once: in prefix "p/", sub-directory "a" and "a/" both give
		// "p/a/".
		return getSubEntityFullName(name) + (name.endsWith(DELIMITER) ? "" : DELIMITER);
	}

	/** @return the full name of the given object of this directory */
	protected String getSubEntityFullName(final String name) {
		// An empty prefix leaves the name unchanged, and a prefix without the delimiter gets one:
		// "p" and "x" give "p/x".
		return this.prefix.isEmpty() || this.prefix.endsWith(DELIMITER) ? this.prefix + name : this.prefix + DELIMITER + name;
	}
}
