package com.ixdaro.source.common.internal;

import io.opentelemetry.api.common.AttributeKey;

import java.util.List;

/** Names of the metric tags and span attributes of the sources. */
public final class SourceObservabilityUtil {

	/** The kind of source. */
	public static final AttributeKey<String> SOURCE_TAG = AttributeKey.stringKey("source");

	/** The store a source feeds. */
	public static final AttributeKey<String> STORE_NAME_TAG = AttributeKey.stringKey("store");

	/** The topic of a source. */
	public static final AttributeKey<String> TOPIC_TAG = AttributeKey.stringKey("topic");

	/** The kind of source a span fetches. */
	public static final AttributeKey<String> TAG_SOURCE_TYPE = AttributeKey.stringKey("source.type");

	/** The topics a span fetches. */
	public static final AttributeKey<List<String>> TAG_LIST_TOPICS = AttributeKey.stringArrayKey("source.topics");

	/**
	 * Constants only; never instantiated. Changing a key string changes the name every metric or
	 * span using it shows.
	 */
	private SourceObservabilityUtil() {}
}
