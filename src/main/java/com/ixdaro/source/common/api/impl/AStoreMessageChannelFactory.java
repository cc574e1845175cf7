package com.ixdaro.source.common.api.impl;

import com.ixdaro.database.datastore.api.IDatastore;
import com.ixdaro.database.datastore.api.description.IDatastoreSchemaDescription;
import com.ixdaro.database.datastore.api.transaction.ITransactionalWriter;
import com.ixdaro.source.common.api.IMessage;
import com.ixdaro.source.common.api.IMessageChunk;
import com.ixdaro.source.common.api.IStoreMessage;
import com.ixdaro.source.common.api.IStoreMessageChannel;
import com.ixdaro.source.common.api.IStoreMessageChannelFactory;
import com.ixdaro.source.common.api.ITranslator;
import com.ixdaro.source.common.api.ITuplePublisher;
import com.ixdaro.source.common.api.report.IMessageHandler;
import com.ixdaro.source.common.api.report.IPublicationInfo;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Value;

/**
 * A {@link IStoreMessageChannelFactory} whose channels translate each record into a tuple and
 * publish the tuples of their messages into a store of an {@link IDatastore}.
 *
 * @param <I> The identifier type of the published data
 * @param <O> The type of the published data
 */
public abstract class AStoreMessageChannelFactory<I, O> implements IStoreMessageChannelFactory<I, O> {

	/** The datastore the channels publish into. */
	protected final IDatastore datastore;

	/**
	 * Constructor.
	 *
	 * @param datastore The {@link IDatastore} to publish to
	 */
	protected AStoreMessageChannelFactory(final IDatastore datastore) {
		this.datastore = datastore;
	}

	@Override
	public IDatastoreSchemaDescription getSchemaDescription() {
		return this.datastore.getSchemaDescription();
	}

	@Override
	public ITransactionalWriter getTransactionalWriter() {
		return this.datastore;
	}

	/**
	 * @param topic The topic of the records
	 * @param store The store to publish into
	 * @return the translator of the records of the topic into tuples of the store
	 */
	public abstract ITranslator<O, Object[], O> getTranslator(String topic, String store);

	@Override
	public IStoreMessageChannel<I, O> createChannel(final String topic, final String store) {
		// The translator is resolved once, when the channel is created.
		return new StoreMessageChannel(topic, store, getTranslator(topic, store));
	}

	/** A topic published into a store. */
	@Value
	public static class TopicStore {

		/** The topic. */
		String topic;

		/** The store. */
		String store;
	}

	/** Channel translating the records of a topic into tuples of a store. */
	protected class StoreMessageChannel implements IStoreMessageChannel<I, O> {

		@Getter
		private final String topic;

		private final String store;

		private final ITranslator<O, Object[], O> translator;

		/**
		 * When no handler is set, the message lifecycle callbacks do nothing.
		 */
		private IMessageHandler<I> messageHandler;

		/**
		 * When no publisher is set, tuples are added straight to the store through the datastore
		 * transaction manager.
		 */
		private ITuplePublisher<I> publisher;

		protected StoreMessageChannel(final String topic, final String store, final ITranslator<O, Object[], O> translator) {
			this.topic = topic;
			this.store = store;
			this.translator = translator;
		}

		@Override
		public IMessage<I, O> newMessage(final I messageId) {
			return new StoreMessage(messageId);
		}

		/**
		 * Accepts only messages made by newMessage of this factory's channels; any other message
		 * throws ClassCastException. It may be called many times: each call publishes only the
		 * chunks appended since the previous call.
		 */
		@Override
		public void send(final IMessage<I, O> message) {
			((StoreMessage) message).publish();
		}

		@Override
		public StoreMessageChannel withMessageHandler(final IMessageHandler<I> messageHandler) {
			this.messageHandler = messageHandler;
			return this;
		}

		@Override
		public StoreMessageChannel withPublisher(final ITuplePublisher<I> publisher) {
			this.publisher = publisher;
			return this;
		}

		@Override
		public String toString() {
			return "StoreMessageChannel[topic=" + this.topic + ", store=" + this.store + "]";
		}

		/** Message gathering the tuples of its chunks; each chunk is published once. */
		protected class StoreMessage implements IStoreMessage<I, O> {

			private final I messageId;

			private final List<StoreChunk> chunks = new ArrayList<>();

			/** Number of chunks already published. */
			private int publishedChunks;

			protected StoreMessage(final I messageId) {
				this.messageId = messageId;
			}

			@Override
			public void onStarted() {
				if (messageHandler != null) {
					messageHandler.onMessageStarted(this.messageId);
				}
			}

			@Override
			public IMessageChunk<O> newChunk() {
				return new StoreChunk();
			}

			@Override
			public synchronized void append(final IMessageChunk<O> chunk) {
				// Synchronized because chunks may be appended from several threads while publish
				// reads the list. Only chunks from newChunk are accepted.
				this.chunks.add((StoreChunk) chunk);
			}

			@Override
			public void onPublished(final IPublicationInfo info) {
				if (messageHandler != null) {
					messageHandler.onMessagePublished(this.messageId, info);
				}
			}

			@Override
			public void onError(final Throwable error) {
				if (messageHandler != null) {
					messageHandler.onError(this.messageId, error);
				}
			}

			/** Publishes the tuples of the chunks not published yet. */
			protected void publish() {
				// Tuples are gathered under the lock but published outside it, so appends are not
				// blocked during publication.
				final List<Object[]> tuples = new ArrayList<>();
				synchronized (this) {
					// The counter moves past each chunk it reads, so no chunk is published twice.
					// With 3 chunks, the first send publishes chunks 0 to 2. After 2 more are
					// appended, the next send publishes only chunks 3 and 4. Records added to a
					// chunk after it was published are never published.
					for (; this.publishedChunks < this.chunks.size(); this.publishedChunks++) {
						tuples.addAll(this.chunks.get(this.publishedChunks).tuples);
					}
				}
				// Sends with no new chunks, or only empty ones, publish nothing.
				if (tuples.isEmpty()) {
					return;
				}
				if (publisher != null) {
					publisher.publish(this, tuples);
				} else {
					datastore.getTransactionManager().addAll(store, tuples);
				}
			}
		}

		/** Chunk of the tuples translated from its records. */
		protected class StoreChunk implements IMessageChunk<O> {

			/**
			 * The list is not synchronized, so each chunk must be filled by one thread.
			 */
			private final List<Object[]> tuples = new ArrayList<>();

			@Override
			public boolean append(final O record) {
				// Records are translated as they are appended, so translation errors are thrown in
				// the filling thread.
				return this.tuples.add(translator.translate(record));
			}
		}
	}
}
