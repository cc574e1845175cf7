/*
 * Builds a JdbcSource in two stages. Each of the three row factories passes a row-creator lambda
 * to customRows, which wraps it in a JdbcSourceTypedBuilder. That typed builder keeps the
 * connection supplier and the options in mutable fields. Every setter returns the same instance,
 * so calls can be chained. build() then hands the current values to the JdbcSource constructor.
 */
package com.ixdaro.source.jdbc.private_;

import com.ixdaro.source.common.internal.IInternalSource;
import com.ixdaro.source.jdbc.api.IConnectionSupplier;
import com.ixdaro.source.jdbc.api.IJdbcSourceBuilder;
import com.ixdaro.source.jdbc.api.impl.ResultSetRow;
import com.ixdaro.source.jdbc.internal.SimpleConnectionSupplier;
import com.ixdaro.tech.core.api.properties.IxdaRoProperty;
import com.ixdaro.tech.core.api.properties.PropertyRegistry;

import java.util.HashMap;
import java.util.Map;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

/** Builder for a {@link JdbcSource}. */
public class JdbcSourceBuilder implements IJdbcSourceBuilder {

  @Override
  public IJdbcSourceBuilder.ICanChooseConnectionSupplier<Object[]> arrayRows() {
    // JDBC columns are 1-based but the array is 0-based: with 3 columns, row[0..2] is filled from
    // getObject(1..3). This creator ignores the name-to-index map.
    return customRows(
        (resultSet, resultSetMetaData, columnNameToIndexMap) -> {
          int columnCount = resultSetMetaData.getColumnCount();
          Object[] row = new Object[columnCount];
          for (int i = 0; i < columnCount; ++i) {
            row[i] = resultSet.getObject(i + 1);
          }
          return row;
        });
  }

  @Override
  public IJdbcSourceBuilder.ICanChooseConnectionSupplier<Map<String, Object>> mapRows() {
    return customRows(
        (resultSet, resultSetMetaData, columnNameToIndexMap) -> {
          int columnCount = resultSetMetaData.getColumnCount();
          // The map is sized for the column count and keyed by column label. The value is fetched
          // by label rather than by index, and columns that share a label end up as a single map
          // entry.
          Map<String, Object> row = HashMap.newHashMap(columnCount);
          for (int i = 0; i < columnCount; ++i) {
            String columnName = resultSetMetaData.getColumnLabel(i + 1);
            row.put(columnName, resultSet.getObject(columnName));
          }
          return row;
        });
  }

  @Override
  public IJdbcSourceBuilder.ICanChooseConnectionSupplier<ResultSetRow> nativeRows() {
    return customRows(
        (resultSet, resultSetMetaData, columnNameToIndexMap) -> {
          // Reads the columns the same way as arrayRows, then wraps the array with the metadata
          // and the name-to-index map so a ResultSetRow can resolve columns by name.
          int columnCount = resultSetMetaData.getColumnCount();
          Object[] row = new Object[columnCount];
          for (int i = 0; i < columnCount; ++i) {
            row[i] = resultSet.getObject(i + 1);
          }
          return new ResultSetRow(row, resultSetMetaData, columnNameToIndexMap);
        });
  }

  @Override
  public <T> IJdbcSourceBuilder.ICanChooseConnectionSupplier<T> customRows(
      IJdbcSourceBuilder.IJdbcRowCreator<T> recordCreator) {
    // All three row factories route through here. The creator becomes the final, required field of
    // the typed builder.
    return new JdbcSourceTypedBuilder<>(recordCreator);
  }

  @RequiredArgsConstructor(access = AccessLevel.PRIVATE)
  public static class JdbcSourceTypedBuilder<T>
      implements IJdbcSourceBuilder.ICanChooseConnectionSupplier<T>,
          IJdbcSourceBuilder.ICanAddOptions<T> {

    private final IJdbcSourceBuilder.IJdbcRowCreator<T> recordCreator;
    /**
     * Has no default and stays null until withConnectionSupplier or withConnectionInfo is called.
     * build() passes it on as it is.
     */
    private IConnectionSupplier connectionSupplier;
    private String name = IJdbcSourceBuilder.DEFAULT_NAME;
    private int poolSize = IJdbcSourceBuilder.DEFAULT_POOL_SIZE;
    private int appendBatchSize = IJdbcSourceBuilder.DEFAULT_APPEND_BATCH_SIZE;
    private IInternalSource.ErrorHandling errorHandling = IInternalSource.ErrorHandling.DEFAULT;
    /**
     * Read from the property registry once, when the builder is created, and false when the
     * property is unset. parsingReportEnabled(...) overrides it.
     */
    private boolean parsingReportEnabled =
        PropertyRegistry.getBoolean(IxdaRoProperty.PARSING_REPORT_ENABLED, false);

    @Override
    public IJdbcSourceBuilder.ICanAddOptions<T> withConnectionSupplier(
        final IConnectionSupplier connectionSupplier) {
      this.connectionSupplier = connectionSupplier;
      return this;
    }

    @Override
    public IJdbcSourceBuilder.ICanAddOptions<T> withConnectionInfo(
        final String url,
        final String username,
        final String password,
        final String driverClassName) {
      // Delegates so that both connection paths set the same field. Whichever call comes last
      // replaces the earlier supplier.
      return this.withConnectionSupplier(
          new SimpleConnectionSupplier(url, username, password, driverClassName));
    }

    @Override
    public IJdbcSourceBuilder.ICanAddOptions<T> withName(final String name) {
      this.name = name;
      return this;
    }

    @Override
    public IJdbcSourceBuilder.ICanAddOptions<T> withPoolSize(final int poolSize) {
      this.poolSize = poolSize;
      return this;
    }

    @Override
    public IJdbcSourceBuilder.ICanAddOptions<T> withAppendBatchSize(final int appendBatchSize) {
      this.appendBatchSize = appendBatchSize;
      return this;
    }

    public IJdbcSourceBuilder.ICanAddOptions<T> withErrorHandling(
        final IInternalSource.ErrorHandling errorHandling) {
      this.errorHandling = errorHandling;
      return this;
    }

    @Override
    public IJdbcSourceBuilder.ICanAddOptions<T> parsingReportEnabled(
        final boolean enableReporting) {
      this.parsingReportEnabled = enableReporting;
      return this;
    }

    @Override
    public JdbcSource<T> build() {
      // Each call creates a new JdbcSource from the current field values, so the builder can be
      // reused. Note that parsingReportEnabled is passed before appendBatchSize.
      return new JdbcSource<>(
          this.recordCreator,
          this.connectionSupplier,
          this.name,
          this.poolSize,
          this.parsingReportEnabled,
          this.appendBatchSize,
          this.errorHandling);
    }
  }
}
