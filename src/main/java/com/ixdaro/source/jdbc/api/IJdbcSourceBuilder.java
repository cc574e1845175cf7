package com.ixdaro.source.jdbc.api;

import com.ixdaro.source.jdbc.api.impl.ResultSetRow;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;

/**
 * Builder to create an {@link IJdbcSource}.
 *
 * @see IJdbcSource
 */
public interface IJdbcSourceBuilder {

  /**
   * Builds a {@link ICanChooseConnectionSupplier} with connection details for array rows.
   */
  ICanChooseConnectionSupplier<Object[]> arrayRows();

  /**
   * Builds a {@link ICanChooseConnectionSupplier} with connection details for map rows.
   */
  ICanChooseConnectionSupplier<Map<String, Object>> mapRows();

  /**
   * Builds a {@link ICanChooseConnectionSupplier} with connection details for {@link ResultSetRow}
   * rows.
   *
   * @return a {@link ICanChooseConnectionSupplier} with connection details
   */
  ICanChooseConnectionSupplier<ResultSetRow> nativeRows();

  /**
   * Extension point to perform a custom creation of the row from the {@link ResultSet}.
   *
   * @return a {@link ICanChooseConnectionSupplier} with connection details
   */
  <T> ICanChooseConnectionSupplier<T> customRows(IJdbcRowCreator<T> rowCreator);

  /**
   * Interface of a JDBC connection supplier chooser.
   *
   * @param <T> type of the rows
   */
  interface ICanChooseConnectionSupplier<T> {

    /**
     * Adds to the builder the {@link IConnectionSupplier} from which to obtain the <code>
     * {@link Connection}</code> to the JDBC Source.
     *
     * @param connectionSupplier the supplier from which to obtain a {@link Connection}
     * @return An {@link ICanAddOptions} allowing other configuration options
     */
    ICanAddOptions<T> withConnectionSupplier(final IConnectionSupplier connectionSupplier);

    /**
     * Connection Information to the JDBC Source.
     *
     * @return An {@link ICanAddOptions} allowing other configuration options
     */
    default ICanAddOptions<T> withConnectionInfo(final String url, final String driverClassName, final Properties properties) {
      // Reads the "username" and "password" keys, and a missing key passes null. Note the argument
      // order differs: the driver class name comes last here.
      return withConnectionInfo(
          url,
          properties.getProperty(USERNAME_PROPERTY),
          properties.getProperty(PASSWORD_PROPERTY),
          driverClassName);
    }

    /**
     * Connection Information to the JDBC Source.
     *
     * @return An {@link ICanAddOptions} allowing other configuration options
     */
    ICanAddOptions<T>  withConnectionInfo(final String url, final String user, final String password, final String driverClassName);
  }

  /**
   * Interface to add custom options to the builder.
   *
   * @param <T> type of the rows
   */
  interface ICanAddOptions<T> {

    /**
     * Optional configuration of the name of the {@link IJdbcSource}.
     *
     * @param name to give to the {@link IJdbcSource}, if not set it defaults to <code>
     *     {@value DEFAULT_NAME}</code>.
     * @return An {@link ICanAddOptions} allowing other configuration options
     */
    ICanAddOptions<T> withName(final String name);

    /**
     * Optional configuration of the pool size for the {@link IJdbcSource}.
     *
     * @param poolSize of connections to keep active in the pool, if not set it defaults to <code>
     *     {@value DEFAULT_POOL_SIZE}</code>
     * @return An {@link ICanAddOptions} allowing other configuration options
     */
    ICanAddOptions<T> withPoolSize(final int poolSize);

    /**
     * Optional configuration of the append batch size.
     *
     * @param appendBatchSize size of the append batches
     * @return An {@link ICanAddOptions} allowing other configuration options
     * @deprecated since 6.1.1
     */
    @Deprecated(since = "6.1.1", forRemoval = true)
    ICanAddOptions<T> withAppendBatchSize(final int appendBatchSize);

      /**
       * Enables or disables the parsing report.
       *
       * @param enabled determines whether to enable the parsing report.
       *
       * @return An {@link ICanAddOptions} allowing other configuration options
       */

    ICanAddOptions<T> parsingReportEnabled(final boolean enabled);

    /**
     * Builds the configured {@link IJdbcSource}.
     *
     * @return the built {@link IJdbcSource}.
     */
    IJdbcSource<T> build();
  }

  /**
   * Used by customRows. Having a single method, it can be given as a lambda. fieldIndexes maps
   * each fetched column name to its ResultSet index. A thrown SQLException is left to the caller.
   */
  @FunctionalInterface
  public interface IJdbcRowCreator<T>{

    /**
     * Creates a row, of genericized type, from the given {@link ResultSet}, its {@link
     * ResultSetMetaData} and the indexes of the columns in the {@link ResultSet}.
     *
     * @param resultSet to be taken to create a row instance from. Additional information from the
     *     metadata needed can be retrieved from <code>fieldIndexes</code>.
     * @param resultSetMetaData from the associated <code>resultSet</code>.
     * @param fieldIndexes Map with all columns fetched by the query.Keys are the columns name,
     *     values are their index in the {@link ResultSet}.
     * @return T a genericized row.
     */
    T createRecord(
        ResultSet resultSet, ResultSetMetaData resultSetMetaData, Map<String, Integer> fieldIndexes)
        throws SQLException;
  }

  /** Name of the JDBC username property in a properties map */
  String USERNAME_PROPERTY = "username";

  /** Name of the JDBC password property in a properties map */
  String PASSWORD_PROPERTY = "password";

  /**
   * Name the source takes when withName is not called.
   */
  String DEFAULT_NAME = "JDBC_SOURCE";

  /**
   * Number of pooled connections when withPoolSize is not called.
   */
  int DEFAULT_POOL_SIZE = 2;

  int DEFAULT_APPEND_BATCH_SIZE = 1000;

  boolean DEFAULT_ENABLE_REPORTING = false;
}
