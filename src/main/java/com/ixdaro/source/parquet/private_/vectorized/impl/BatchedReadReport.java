package com.ixdaro.source.parquet.private_.vectorized.impl;

import lombok.Value;

/**
 * Class wrapping the results of a vectorized read.
 */
@Value
public class BatchedReadReport {
    protected int numberOfRecordsRead;
    protected int numberOfValuesRead;
}
