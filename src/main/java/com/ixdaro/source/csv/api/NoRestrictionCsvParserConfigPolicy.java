package com.ixdaro.source.csv.api;

/** Policy accepting every {@link ICsvParserConfiguration parser configuration}. */
public class NoRestrictionCsvParserConfigPolicy implements ICsvParserConfigPolicy {
}
