package com.ixdaro.cloud.common.api.entity;

import java.util.Date;

/** An object stored in a cloud storage, with its metadata. */
public interface ICloudEntity {

	/** The name (key) of the object. */
	String getName();

	/** The bucket (container) holding the object. */
	String getBucket();

	/** The length of the content, once decrypted. */
	long getLength();

	/** The length of the object on the storage. */
	long getLengthOnStorage();

	/** The date of the last modification of the object. */
	Date getLastModified();

	/** Deletes the object from the storage. */
	void delete();
}
