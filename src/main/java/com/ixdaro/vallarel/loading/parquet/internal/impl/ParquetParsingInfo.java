package com.ixdaro.vallarel.loading.parquet.internal.impl;

import com.ixdaro.vallarel.application.internal.loading.Schema;

import java.util.Map;
import java.util.function.Function;

import lombok.Value;

/**
 * Contains parsing info discovered in parquet
 */
@Value
public class ParquetParsingInfo {
    /**
     * Represents the Vallarel {@link Schema}
     */
    Schema storeSchema;
    /**
     * Functions converting the raw value of a column, keyed by column name
     */
    Map<String, Function<?, ?>> calculators;
}
