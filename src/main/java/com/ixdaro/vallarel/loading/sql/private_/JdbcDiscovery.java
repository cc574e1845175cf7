/*
 * Infers schemas of SQL sources from JDBC metadata along two paths. discoverColumns reads one
 * table's column list from database metadata and maps each column to a DataType. discover prepares
 * a topic's query and reads its result-set metadata to build a store schema, per-column value
 * calculators and cached type metadata, which it returns in a SqlParsingInfo. Scalar types go
 * through TypeMatcher and the INFERRED_TYPES class-name table, while array types are chosen from
 * the upper-cased type-name prefix. When a target store reader is given, its field types override
 * the discovered ones and decide which calculators are made; failures are rethrown wrapped in
 * IxdaRoRuntimeException.
 */
package com.ixdaro.vallarel.loading.sql.private_;

import com.ixdaro.vallarel.application.internal.data.DataType;
import com.ixdaro.vallarel.application.internal.loading.Type;
import com.ixdaro.vallarel.application.internal.loading.impl.StoreReader;
import com.ixdaro.vallarel.application.private_.impl.SchemaBuilder;
import com.ixdaro.database.sql.api.schema.SqlTableId;
import com.ixdaro.source.common.api.IColumnCalculator;
import com.ixdaro.source.jdbc.api.IConnectionSupplier;
import com.ixdaro.source.jdbc.api.IPreparedStatementSupplier;
import com.ixdaro.source.jdbc.api.JdbcTypesMetaData;
import com.ixdaro.source.jdbc.api.calculator.LocalDateJdbcColumnCalculator;
import com.ixdaro.source.jdbc.api.calculator.LocalDateTimeJdbcColumnCalculator;
import com.ixdaro.source.jdbc.api.calculator.NumberJdbcColumnCalculator;
import com.ixdaro.source.jdbc.api.calculator.VectorColumnCalculatorFactory;
import com.ixdaro.source.jdbc.api.impl.JdbcTopic;
import com.ixdaro.source.jdbc.api.impl.ResultSetRow;
import com.ixdaro.source.jdbc.private_.JdbcSource;
import com.ixdaro.tech.chunks.api.types.ContentType;
import com.ixdaro.tech.chunks.api.types.IFieldType;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.util.IPair;
import com.ixdaro.tech.core.api.util.Pair;
import com.ixdaro.tech.jdbc.internal.types.ExternalFieldDescriptor;
import com.ixdaro.tech.jdbc.internal.types.TypeMatcher;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.JDBCType;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JdbcDiscovery {

  private static final Logger LOG = LoggerFactory.getLogger(JdbcDiscovery.class);
  /**
   * Keyed by the class name TypeMatcher reports, including primitive names such as "int", so
   * convertType can turn an inferred class into a store Type; built once at class load.
   */
  private static final Map<String, Type> INFERRED_TYPES = createInferredTypesMap();

  /** Default type for arrays when it cannot be inferred. */
  private static final Type DEFAULT_ARRAY_TYPE = Type.DOUBLE_ARRAY;

  /**
   * Primitives and boxes map alike except boolean to BOOLEAN versus Boolean to NULLABLE_BOOLEAN;
   * byte, short and int all become NULLABLE_INTEGER, BigDecimal becomes NULLABLE_DOUBLE, and
   * java.sql.Date, Timestamp and Instant become the local date and date-time types.
   */
  private static Map<String, Type> createInferredTypesMap() {
    Map<String, Type> mapping = new HashMap<>();
    mapping.put(boolean.class.getName(), Type.BOOLEAN);
    mapping.put(long.class.getName(), Type.NULLABLE_LONG);
    mapping.put(float.class.getName(), Type.NULLABLE_FLOAT);
    mapping.put(short.class.getName(), Type.NULLABLE_INTEGER);
    mapping.put(int.class.getName(), Type.NULLABLE_INTEGER);
    mapping.put(byte.class.getName(), Type.NULLABLE_INTEGER);
    mapping.put(double.class.getName(), Type.NULLABLE_DOUBLE);
    mapping.put(Boolean.class.getName(), Type.NULLABLE_BOOLEAN);
    mapping.put(Long.class.getName(), Type.NULLABLE_LONG);
    mapping.put(Float.class.getName(), Type.NULLABLE_FLOAT);
    mapping.put(Short.class.getName(), Type.NULLABLE_INTEGER);
    mapping.put(Integer.class.getName(), Type.NULLABLE_INTEGER);
    mapping.put(Byte.class.getName(), Type.NULLABLE_INTEGER);
    mapping.put(Double.class.getName(), Type.NULLABLE_DOUBLE);
    mapping.put(BigDecimal.class.getName(), Type.NULLABLE_DOUBLE);
    mapping.put(LocalDate.class.getName(), Type.LOCAL_DATE);
    mapping.put(Date.class.getName(), Type.LOCAL_DATE);
    mapping.put(Timestamp.class.getName(), Type.LOCAL_DATE_TIME);
    mapping.put(LocalDateTime.class.getName(), Type.LOCAL_DATE_TIME);
    mapping.put(Instant.class.getName(), Type.LOCAL_DATE_TIME);
    mapping.put(String.class.getName(), Type.STRING);
    mapping.put(Object.class.getName(), Type.OBJECT);

    return mapping;
  }

  /**
   * 1-based positions in the result set of DatabaseMetaData.getColumns as fixed by JDBC:
   * COLUMN_NAME, DATA_TYPE, TYPE_NAME, COLUMN_SIZE, DECIMAL_DIGITS and NULLABLE.
   */
  private static final int COLUMN_NAME_INDEX = 4;
  private static final int COLUMN_TYPE_INDEX = 5;
  private static final int COLUMN_TYPE_NAME_INDEX = 6;
  private static final int COLUMN_SIZE_INDEX = 7;
  private static final int COLUMN_DECIMAL_DIGITS_INDEX = 9;
  private static final int COLUMN_NULLABLE_INDEX = 11;

  /** Numeric JDBC types for which a number column calculator is looked up. */
  private static final Set<JDBCType> NUMERIC_TYPES =
      Set.of(
          JDBCType.INTEGER,
          JDBCType.TINYINT,
          JDBCType.SMALLINT,
          JDBCType.BIGINT,
          JDBCType.FLOAT,
          JDBCType.DOUBLE,
          JDBCType.NUMERIC,
          JDBCType.DECIMAL,
          JDBCType.REAL);

  private JdbcDiscovery() {}

  /**
   * Returns column name to DataType in the order the driver reports the columns; a null column
   * pattern asks for every column of the one table, and the connection and metadata result set are
   * both closed when the block exits.
   */
  public static LinkedHashMap<String, DataType> discoverColumns(
      IConnectionSupplier connectionSupplier, SqlTableId tableId) {
    LinkedHashMap<String, DataType> columns = new LinkedHashMap<>();
    try (Connection connection = connectionSupplier.createConnection();
        ResultSet resultSet =
            connection
                .getMetaData()
                .getColumns(
                    tableId.getCatalogName(),
                    tableId.getSchemaName(),
                    tableId.getTableName(),
                    null)) {
      while (resultSet.next()) {

        String name = resultSet.getString(COLUMN_NAME_INDEX);

        int type = resultSet.getInt(COLUMN_TYPE_INDEX);
        JDBCType jdbcType = JDBCType.valueOf(type);
        String typeName = resultSet.getString(COLUMN_TYPE_NAME_INDEX);
        // NULLABLE is 0 for columnNoNulls, 1 for columnNullable and 2 for columnNullableUnknown,
        // so a column of unknown nullability counts as nullable here.
        boolean nullable = resultSet.getInt(COLUMN_NULLABLE_INDEX) != 0;

        final Class<?> dataClass;
        if (jdbcType == JDBCType.ARRAY) {
          // The array element type is inferred from the column type name
          dataClass = tryInferArrayType(typeName.toUpperCase(Locale.ROOT)).getDataClass();
        } else {
          // Size and decimal digits are read only for scalar columns, where TypeMatcher uses them
          // together with the JDBC type, type name and nullability.
          int precision = resultSet.getInt(COLUMN_SIZE_INDEX);
          int scale = resultSet.getInt(COLUMN_DECIMAL_DIGITS_INDEX);
          ExternalFieldDescriptor descriptor =
              new ExternalFieldDescriptor(jdbcType, typeName, precision, scale, nullable);
          dataClass = TypeMatcher.inferScalarType(descriptor).getDataClass();
        }

        DataType dataType = DataType.of(dataClass);
        // A repeated name replaces the earlier value but keeps its first position in the
        // LinkedHashMap.
        columns.put(name, dataType);
      }
    } catch (SQLException e) {
      throw new IxdaRoRuntimeException("Cannot discover columns", e);
    }
    return columns;
  }

  /**
   * Works on the topic's prepared statement, so the schema follows the query's result columns
   * rather than a table. It returns one schema field per result column, calculators only for
   * columns needing conversion, and the JdbcTypesMetaData captured while the statement is open.
   * storeReader is null when no target store exists.
   */
  public static SqlParsingInfo discover(
      final IConnectionSupplier supplier,
      final JdbcTopic topic,
      final List<Object> parameters,
      @Nullable StoreReader storeReader) {

    final SchemaBuilder schema = SchemaBuilder.startBuilding();
    final List<IColumnCalculator<ResultSetRow>> calculators = new ArrayList<>();

    final JdbcTypesMetaData cachedMetaData;
    try (final IPreparedStatementSupplier.IPreparedStatementHolder statementHolder =
        topic.prepareStatement(supplier)) {
      final PreparedStatement preparedStatement = statementHolder.getStatement();

      if (!parameters.isEmpty()) {
        // In case of parameters a first query during the binding step
        // is necessary to load metadata
        preparedStatement.executeQuery();
      }

      final ResultSetMetaData metadata =
          JdbcSource.retrieveMetaDataFromStatement(preparedStatement, topic, supplier);

      // First step is to extract types from JDBC metadata
      // while we have the query metadata readily available
      cachedMetaData = JdbcSource.extractMetaData(metadata);

      // Result-set columns are 1-based, so the loop runs from 1 to getColumnCount inclusive.
      for (int i = 1; i <= metadata.getColumnCount(); i++) {
        IPair<String, Type> field = getFieldDescription(metadata, i);
        String name = field.getLeft();
        Type discoveredType = field.getRight();
        // With a store, the schema field takes the store's type for this column name, while the
        // calculators still receive the discovered type, which decides the array read format.
        Type actualType =
            storeReader == null
                ? discoveredType // Default to discovered type if target store does not exist
                : storeReader.getFieldType(name);
        schema.withField(name, actualType);
        // The raw JDBC type, not the inferred Type, selects the date, timestamp and numeric
        // calculator branches.
        JDBCType jdbcType = JDBCType.valueOf(metadata.getColumnType(i));
        registerColumnCalculators(calculators, name, jdbcType, discoveredType, storeReader);
      }
    } catch (Exception e) {
      throw new IxdaRoRuntimeException("Cannot infer schema of SQL table", e);
    }

    // cachedMetaData is always assigned by this point, because any failure before its assignment
    // throws out of the method.
    return new SqlParsingInfo(schema.build(), calculators, cachedMetaData);
  }

  /**
   * Uses the column label, so an alias such as SELECT a AS b names the field b.
   */
  private static IPair<String, Type> getFieldDescription(ResultSetMetaData metadata, int index)
      throws SQLException {
    String name = metadata.getColumnLabel(index);
    Type type = convertType(metadata, index, name);
    return new Pair<>(name, type);
  }

  private static Type convertType(ResultSetMetaData metadata, int index, String columnName)
      throws SQLException {
    ExternalFieldDescriptor fieldDescriptor = ExternalFieldDescriptor.fromQueryMetadata(metadata, index);
    // Array columns bypass TypeMatcher and are typed from their type name instead.
    if (fieldDescriptor.getJdbcType() == JDBCType.ARRAY) {
      return tryInferArrayType(metadata, index);
    }
    IFieldType inferredType =
        TypeMatcher.inferScalarType(fieldDescriptor);
    // Looks up by class name: a BigDecimal result maps to NULLABLE_DOUBLE, while a class absent
    // from the table falls back to OBJECT and logs a warning whose message is built only if warn
    // is enabled.
    Type type = INFERRED_TYPES.get(inferredType.getDataClass().getName());
    if (type == null) {
      LOG.atWarn()
          .log(
              () ->
                  "Unsupported type "
                      + inferredType.getDataClass().getName()
                      + " for column "
                      + columnName
                      + ": defaulting to Object");
      type = Type.OBJECT;
    }
    return type;
  }

  /**
   * Expects an upper-cased type name and tests prefixes in order, for example "BIGINT ARRAY" gives
   * LONG_ARRAY and "REAL ARRAY" gives FLOAT_ARRAY.
   */
  private static Type tryInferArrayType(String columnTypeName) {
    // A bare "ARRAY" carries no element type, so the default double array is used.
    if (columnTypeName.equals(JDBCType.ARRAY.getName())) {
      return DEFAULT_ARRAY_TYPE;
    }
    if (typeNameStartWith(columnTypeName, JDBCType.INTEGER, JDBCType.TINYINT, JDBCType.SMALLINT)) {
      return Type.INTEGER_ARRAY;
    }
    if (typeNameStartWith(columnTypeName, JDBCType.BIGINT)) {
      return Type.LONG_ARRAY;
    }
    if (typeNameStartWith(columnTypeName, JDBCType.FLOAT, JDBCType.REAL)) {
      return Type.FLOAT_ARRAY;
    }
    if (typeNameStartWith(columnTypeName, JDBCType.DOUBLE, JDBCType.DECIMAL, JDBCType.NUMERIC)) {
      return Type.DOUBLE_ARRAY;
    }
    // Names matching no prefix, such as "VARCHAR ARRAY", also fall back to DOUBLE_ARRAY.
    return DEFAULT_ARRAY_TYPE;
  }

  private static Type tryInferArrayType(ResultSetMetaData metadata, int index)
      throws SQLException {
    String columnTypeName = metadata.getColumnTypeName(index).toUpperCase(Locale.ROOT);

    return tryInferArrayType(columnTypeName);
  }

  /**
   * Prefix test against each JDBCType standard name; it returns true on the first match and false
   * when no types are given.
   */
  private static boolean typeNameStartWith(String typeName, JDBCType... types) {
    for (JDBCType type : types) {
      if (typeName.startsWith(type.getName())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Adds at most one calculator per column. Store array fields come first, then DATE and
   * TIMESTAMP, then numeric types. Numeric types are handled only when a store reader exists, and
   * every other JDBC type gets no calculator.
   */
  private static void registerColumnCalculators(
      List<IColumnCalculator<ResultSetRow>> calculators,
      String columnName,
      JDBCType jdbcType,
      Type discoveredType,
      @Nullable StoreReader storeReader) {
    if (isArrayColumn(storeReader, columnName)) {
      // Arrays discovered as strings are read as JSON, otherwise as JDBC arrays
      VectorColumnCalculatorFactory.ResultSetArrayFormat resultSetArrayFormat =
          discoveredType.getContentType() == ContentType.STRING
              ? VectorColumnCalculatorFactory.ResultSetArrayFormat.JSON
              : VectorColumnCalculatorFactory.ResultSetArrayFormat.JDBC_ARRAY;

      IColumnCalculator<ResultSetRow> arrayCalculator =
          getArrayCalculator(columnName, storeReader, resultSetArrayFormat);
      // Null means the factory has no calculator for this read format and store content type, so
      // the column is loaded without one.
      if (arrayCalculator == null) {
        LOG.atInfo()
            .log(() -> "No column calculator available for array column " + columnName);
      } else {
        calculators.add(arrayCalculator);
      }
    } else if (jdbcType == JDBCType.DATE) {
      calculators.add(new LocalDateJdbcColumnCalculator(columnName));
    } else if (jdbcType == JDBCType.TIMESTAMP) {
      calculators.add(new LocalDateTimeJdbcColumnCalculator(columnName));
    } else if (NUMERIC_TYPES.contains(jdbcType) && storeReader != null) {
      // The store's content type, not the JDBC type, decides which numeric conversion
      // NumberJdbcColumnCalculator builds; a null result leaves the column without a calculator.
      ContentType storeType = storeReader.getFieldType(columnName).getContentType();
      IColumnCalculator<ResultSetRow> calculator =
          NumberJdbcColumnCalculator.tryCreate(columnName, storeType);
      if (calculator == null) {
        LOG.atInfo()
            .log(
                () ->
                    "No JDBC column calculator available for numeric column "
                        + columnName
                        + " with JDBC type "
                        + jdbcType
                        + " and table type "
                        + storeType);
      } else {
        calculators.add(calculator);
      }
    }
  }

  private static @Nullable IColumnCalculator<ResultSetRow> getArrayCalculator(
      String columnName,
      StoreReader storeReader,
      VectorColumnCalculatorFactory.ResultSetArrayFormat resultSetArrayFormat) {
    // storeReader is non-null here because isArrayColumn returns false whenever it is null.
    Type storeType = storeReader.getFieldType(columnName);
    // Return a column calculator for the column that reads the sql array in one of the
    // supported formats.
    return VectorColumnCalculatorFactory.tryCreateForNativeRows(
        columnName, resultSetArrayFormat, storeType.getContentType());
  }

  /**
   * Checks membership before getFieldType so the type is only requested for fields the store has;
   * a column missing from the store is treated as not an array.
   */
  private static boolean isArrayColumn(@Nullable StoreReader storeReader, String columnName) {
    if (storeReader == null) {
      return false;
    }
    return storeReader.getFields().contains(columnName)
        && storeReader.getFieldType(columnName).isArray();
  }
}
