package com.ixdaro.source.common.api;

import com.ixdaro.source.common.api.report.IPublicationInfo;

/**
 * Records of a source gathered in {@link IMessageChunk chunks}, safe to fill from several threads.
 *
 * @param <I> the identifier type of the message
 * @param <O> the type of the records
 */
public interface IMessage<I, O> {

	/** Called once, before the message is filled. */
	void onStarted();

	/** Creates an empty chunk. */
	IMessageChunk<O> newChunk();

	/** Adds a filled chunk to the message. */
	void append(IMessageChunk<O> chunk);

	/** Called once the message has been published. */
	void onPublished(IPublicationInfo info);

	/** Called when filling or publishing the message failed. */
	void onError(Throwable error);
}
