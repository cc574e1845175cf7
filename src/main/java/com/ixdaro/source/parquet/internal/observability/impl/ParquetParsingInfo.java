package com.ixdaro.source.parquet.internal.observability.impl;

import com.ixdaro.source.parquet.api.observability.IParquetParsingInfo;

import java.time.Duration;
import java.time.Instant;
import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

/** Information of a parsed parquet vector */
@Getter
@Builder(toBuilder = true)
public class ParquetParsingInfo implements IParquetParsingInfo {

    /** Number of bytes of the parsed vector */
    private final long byteCount;

    /** Number of records in the vector */
    @Setter private long recordCount;

    /** Total elapsed time to parse and publish this vector */
    private final Duration elapsedTime;

    /** Creation time */
    private final Instant creationTime;

    /** Total time it took to parse all the previous vectors including this vector */
    private final Duration aggregatedTime;

    /** Total time it took to read all the previous vectors including this vector */
    @Setter private Duration aggregatedReadingTime;

    /** Total time it took to parse all the previous vectors including this vector */
    @Setter private Duration aggregatedParsingTime;

    /** Total time it took to publish all the previous vectors including this vector */
    @Setter private Duration aggregatedPublicationTime;

    /**
     * List of exceptions encountered while reading. Only used if {@link
     * com.ixdaro.source.common.internal.IInternalSource.ErrorHandling#CONTINUE}
     */
    private final List<Throwable> exceptions;
}
