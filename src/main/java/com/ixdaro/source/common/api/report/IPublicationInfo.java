package com.ixdaro.source.common.api.report;

/** What the publication of a message did. */
public interface IPublicationInfo {
}
