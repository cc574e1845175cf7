package com.ixdaro.source.jdbc.api;

import com.ixdaro.source.common.api.IMessageChannel;
import com.ixdaro.source.common.api.ISource;
import com.ixdaro.source.jdbc.api.impl.JdbcTopic;
import com.ixdaro.source.jdbc.api.report.IJdbcFetchingInfo;
import com.ixdaro.source.jdbc.private_.JdbcSourceBuilder;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Definition of a source reading from a JDBC data source, i.e. sources implementing this interface
 * will read from a source using a jdbc connection to the database.
 *
 * @param <T> type of the output.
 */
public interface IJdbcSource<T> extends ISource<String, T>, AutoCloseable {

  /**
   * Returns a builder to create the <code>{@link IJdbcSource JDBC source}</code>.
   *
   * @return a builder to create the <code>{@link IJdbcSource JDBC source}</code>.
   */
  static IJdbcSourceBuilder builder() {
    return new JdbcSourceBuilder();
  }

  /** Returns a new connection to the database managed by this source. */
  Connection createConnection() throws SQLException;

  /**
   * Add the specified data topic.
   *
   * @param topic specifies the query to execute (the topic itself) and the target store.
   */
  void addTopic(JdbcTopic topic);

  /****
   * Builds a {@link JdbcTypesMetaData} instance that contains the metadata of the given topic's columns.
   * 
   * @param channelTopic the topic of the channel for which to return the {@link JdbcTypesMetaData}
   *                     prior to setting any override.
   * @return the matching {@link JdbcTypesMetaData} for the generic type of the implementing class.
   */
  default JdbcTypesMetaData getTypesMetaData(final String channelTopic) {
    // Wrapping getMetaData lets implementations that only provide that method also serve this one.
    return new JdbcTypesMetaData(getMetaData(channelTopic));
  }

  /**
   * Returns the map of all columns of the query of the given topic and their associated types.
   *
   * @param channelTopic the topic of the channel for which to return the MetaData
   * @return the MetaData of the given topic
   * @deprecated since 6.1.12 in favour of {@link IJdbcSource#getTypesMetaData(String)}
   */
  @Deprecated(since = "6.1.12", forRemoval = true)
  LinkedHashMap<String, Integer> getMetaData(final String channelTopic);

  /**
   * Returns the map of associations between JDBC columns and their positional index in the result
   * set.
   *
   * <p>It does not contain an entry for each column but only the columns that have been selected.
   *
   * @param channelTopic the topic of the channel for which to return the automatic column mapping
   * @return the format of the topic.
   */
  Map<Integer, String> getColumnsMapping(final String channelTopic);

  /**
   * Puts all the output rows resulting from the query of the given topic in the corresponding
   * channel.
   *
   * @param channel where to put the result of the SQL query.
   * @param parameters optional list of parameters for the SQL query prepared statement
   */
  default void fetch(final IMessageChannel<String, T> channel, final List<Object> parameters) {
    // The single channel and its parameters become a one-entry map, and the fetching info returned
    // by the map-based fetch is discarded.
    fetch(Collections.singletonMap(channel, parameters));
  }

  /**
   * Puts all the output rows resulting from the respective query of each input channel to their
   * corresponding channel.
   *
   * @param channels set of channels that should be filled from JDBC source.
   *
   * @return A map containing for each fetching topic the {@link IJdbcFetchingInfo}.
   */
  default Map<String, IJdbcFetchingInfo> fetch(Collection<? extends IMessageChannel<String, T>> channels) {
    // Every channel is mapped to null, not to an empty list, so the map-based fetch must accept
    // null parameter lists. Channels equal under equals collapse into a single entry. The map is
    // presized for channels.size() entries.
    Map<IMessageChannel<String, T>, List<Object>> channelsWithNullParams = HashMap.newHashMap(channels.size());
    for (IMessageChannel<String, T> channel : channels) {
      channelsWithNullParams.put(channel, null);
    }
    return fetch(channelsWithNullParams);
  }

  /**
   * Fetches and returns all the output rows resulting from the query of each input name that
   * correspond to those given to {@link #addTopic(JdbcTopic)} with the right set of potential
   * parameters for each channel, to be handled by the given consumer.
   *
   * @param channels Set of channels that should be filled from JDBC source with for each the set of
   *     parameters to pass to the query (this list of parameters needs to match the expected one of
   *     said query).
   * @return A map containing for each fetching topic the {@link IJdbcFetchingInfo}.
   */
  Map<String, IJdbcFetchingInfo> fetch(
      final Map<IMessageChannel<String, T>, List<Object>> channels);

  /**
   * Loads the {@link java.sql.Driver} with the given class name.
   *
   * @param jdbcDriverClass fully qualified name of the jdbc driver that needs to be loaded.
   * @throws IxdaRoRuntimeException if the driver cannot be loaded.
   */
  static void loadJdbcDriver(String jdbcDriverClass) {
    // Load the jdbc driver.
    try {
      // Class.forName initializes the driver class, which lets a JDBC driver register itself with
      // DriverManager. Exceptions such as a missing class are wrapped in IxdaRoRuntimeException;
      // Errors raised during initialization are not caught.
      Class.forName(jdbcDriverClass);
    } catch (final Exception e) {
      throw new IxdaRoRuntimeException("Could not load the Jdbc driver " + jdbcDriverClass, e);
    }
  }
}
