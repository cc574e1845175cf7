package com.ixdaro.vallarel.loading.sql.private_;

import com.ixdaro.vallarel.application.internal.loading.Schema;
import com.ixdaro.source.common.api.IColumnCalculator;
import com.ixdaro.source.jdbc.api.JdbcTypesMetaData;
import com.ixdaro.source.jdbc.api.impl.ResultSetRow;

import java.util.List;

import lombok.Data;

/**
 * Gathers structure information of an SQL input.
 */
@Data
public class SqlParsingInfo {

  /**
   * The computed schema of the store associated to the sql input.
   */
  private final Schema storeSchema;

  /**
   * Registered on the channel factory as the topic's calculated columns.
   */
  private final List<IColumnCalculator<ResultSetRow>> calculators;

  /**
   * Added to the source under the topic name on each init.
   */
  private final JdbcTypesMetaData cachedMetaData;

}
