package com.ixdaro.source.common.api;

import com.ixdaro.database.datastore.api.description.IDatastoreSchemaDescription;
import com.ixdaro.database.datastore.api.transaction.ITransactionalWriter;

/**
 * Creates the {@link IStoreMessageChannel channels} that publish the topics of a source into stores.
 *
 * @param <I> the identifier type of the messages
 * @param <O> the type of the records
 */
public interface IStoreMessageChannelFactory<I, O> {

	/** The description of the stores of the target. */
	IDatastoreSchemaDescription getSchemaDescription();

	/** Creates a channel publishing a topic into a store. */
	IStoreMessageChannel<I, O> createChannel(String topic, String store);

	/** The target the channels publish into. */
	ITransactionalWriter getTransactionalWriter();
}
