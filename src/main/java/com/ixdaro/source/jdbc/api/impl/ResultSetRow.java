package com.ixdaro.source.jdbc.api.impl;

import java.sql.ResultSetMetaData;
import java.util.Arrays;
import java.util.Map;

/** A row of a {@link java.sql.ResultSet}: its values, read by 0-based position. */
public class ResultSetRow {

  private final Object[] values;

  private final ResultSetMetaData metaData;

  private final Map<String, Integer> nameToIndex;

  /**
   * @param values The values of the row, in column order.
   * @param metaData The metadata of the result set.
   * @param nameToIndex The 0-based position of each column, by label.
   */
  public ResultSetRow(final Object[] values, final ResultSetMetaData metaData, final Map<String, Integer> nameToIndex) {
    // The array is kept as given, so later changes to it show in this row.
    this.values = values;
    this.metaData = metaData;
    this.nameToIndex = nameToIndex;
  }

  /**
   * @param index The 0-based position of the column.
   * @return the value of the column
   */
  public Object getObject(final int index) {
    // The index is 0-based, unlike the 1-based columns of ResultSet. An index outside the array
    // throws ArrayIndexOutOfBoundsException.
    return this.values[index];
  }

  @Override
  public String toString() {
    return Arrays.toString(this.values);
  }
}
