package com.ixdaro.source.jdbc.api;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

/**
 * Supplier of {@link PreparedStatement}s.<br>
 * Given that a {@link PreparedStatement} is tied to its {@link Connection}, the {@link
 * IPreparedStatementHolder} bundles all information and {@link Closeable}s necessary in the
 * implementation of this interface.
 */
@FunctionalInterface
public interface IPreparedStatementSupplier {

  /**
   * Provides a {@link PreparedStatement} from the given {@link Connection} with potentially any
   * parameters set.
   *
   * @param connectionSupplier Supplier of connection.
   * @return a holder with all opened needed underlying sources needed in the preparation of a
   *     {@link PreparedStatement}
   * @throws Exception if the statement cannot be prepared.
   */
  IPreparedStatementHolder prepareStatement(IConnectionSupplier connectionSupplier) throws Exception;

  /**
   * The holder keeps the statement together with the resources it was prepared from, so closing
   * the holder is the single cleanup point.
   */
  public interface IPreparedStatementHolder extends AutoCloseable {

    PreparedStatement getStatement();

    /**
     * Orchestrator of the setting of all potential given parameters to a {@link PreparedStatement}
     * provided by the given {@link IPreparedStatementSupplier}.
     *
     * <p>If one of the {@link PreparedStatement} setters throws an Exception after several other
     * valid setters, these last ones will be set anyway.
     *
     * @param parameters Optional list of objects to be set in the {@link PreparedStatement}
     *     beforehand.
     * @throws SQLException If setting an object throws an error.
     */
    default void setParameters(List<Object> parameters) throws SQLException {
      // A null list and an empty list both leave the statement unchanged. Parameters bind in list
      // order to 1-based JDBC indices, so list element 0 goes to placeholder 1.
      if (parameters != null && !parameters.isEmpty()) {
        var statement = getStatement();
        for (int i = 0, len = parameters.size(); i < len; i++) {
          statement.setObject(i + 1, parameters.get(i));
        }
      }
    }
  }
}
