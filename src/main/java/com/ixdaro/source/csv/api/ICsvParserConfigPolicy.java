package com.ixdaro.source.csv.api;

/** Policy restricting the {@link ICsvParserConfiguration parser configurations} a CSV source accepts. */
public interface ICsvParserConfigPolicy {
}
