package com.ixdaro.cloud.common.api.entity;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Date;
import java.util.concurrent.CompletableFuture;

/**
 * The path of an object in a cloud storage, which may not exist yet.
 *
 * @param <E> the type of the objects
 */
public interface ICloudEntityPath<E extends ICloudEntity> {

	/** The name (key) of the object. */
	String getName();

	/** The object at this path, with its metadata. */
	E getEntity();

	/** Whether an object exists at this path. */
	boolean exists();

	/** Deletes the object at this path. */
	void delete();

	/** Uploads the content of a file to this path. */
	void upload(Path path);

	/** Uploads bytes to this path. */
	void upload(byte[] content);

	/** Uploads the content of a stream of a known length to this path. */
	void upload(InputStream input, long contentLength);

	/** A stream whose content is uploaded to this path when it is closed. */
	OutputStream getOutputStream();

	/** Copies an object to this path. */
	CompletableFuture<ICloudEntityPath<E>> copyFrom(E source);

	/** The date of the last modification of the object, {@code null} if it does not exist. */
	Date getLastModifiedTime();

	/** The length of the content of the object, -1 if it does not exist. */
	long getLength();
}
