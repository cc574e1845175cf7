package com.ixdaro.source.common.api;

/** Report of the parsing of a topic of a {@link ISource source}. */
public interface ITopicParsingReport {
}
