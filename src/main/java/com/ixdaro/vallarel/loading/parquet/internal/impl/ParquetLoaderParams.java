package com.ixdaro.vallarel.loading.parquet.internal.impl;

import com.ixdaro.vallarel.application.internal.loading.Type;
import com.ixdaro.vallarel.application.internal.loading.impl.DataLoadErrorHandling;
import com.ixdaro.tech.serialization.jackson.internal.JacksonSerializer;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Parameters used to load Parquet files
 *
 */
@Data
@Accessors(chain = true)
public class ParquetLoaderParams {

  /** Path to the parquet files */
  private String path;

  /** Feeding configuration */
  private Map<String, Type> storeTypes;

  /** Optional columns renaming */
  private LinkedHashMap<String, String> columns = new LinkedHashMap<>();

  /** Optional client-side encryption configuration */
  private Map<String, Object> clientSideEncryptionConfig;

  /** Optional error handler */
  private DataLoadErrorHandling errorHandling = DataLoadErrorHandling.FAIL;

  /** No args constructor */
  public ParquetLoaderParams() {}

  /** Constructor using mandatory field only */
  public ParquetLoaderParams(String path) {
    // Other fields keep their defaults: an empty columns map, meaning every column loads under its
    // own name, and FAIL error handling.
    this.path = path;
  }

  /**
   * @return object as a Map
   */
  public Map<String, Object> toMap() {
    // Conversion goes through the shared Jackson mapper, so the keys are the bean property names,
    // the shape the factory deserializes.
    return JacksonSerializer.getObjectMapper().convertValue(this, Map.class);
  }
}
