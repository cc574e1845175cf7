/*
 * Maps each pair of result-set array format (JDBC_ARRAY or JSON) and element content type (double,
 * float, integer or long array) to a reader that turns a raw column value into a vector. The table
 * is filled once in the static initializer and is then only read through tryRetrieve. Any pair
 * that is not registered yields null, and IVectorColumnCalculatorFactory.tryCreate uses that null
 * to skip building a calculator.
 */
package com.ixdaro.source.jdbc.internal.calculator;

import com.ixdaro.source.jdbc.api.calculator.VectorColumnCalculatorFactory;
import com.ixdaro.tech.chunks.api.types.ContentType;
import com.ixdaro.tech.core.api.util.Pair;
import com.ixdaro.tech.jdbc.internal.read.IJdbcArrayToVectorReader;
import com.ixdaro.tech.jdbc.internal.read.JdbcDoubleArrayReader;
import com.ixdaro.tech.jdbc.internal.read.JdbcFloatArrayReader;
import com.ixdaro.tech.jdbc.internal.read.JdbcIntegerArrayReader;
import com.ixdaro.tech.jdbc.internal.read.JdbcLongArrayReader;
import com.ixdaro.tech.jdbc.internal.read.JdbcReaderUtils;
import com.ixdaro.tech.jdbc.internal.read.JsonDoubleArrayReader;
import com.ixdaro.tech.jdbc.internal.read.JsonFloatArrayReader;
import com.ixdaro.tech.jdbc.internal.read.JsonIntegerArrayReader;
import com.ixdaro.tech.jdbc.internal.read.JsonLongArrayReader;

import java.util.HashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

public final class JdbcArrayReaderProvider {

  private JdbcArrayReaderProvider() {
    // Not called
  }

  /**
   * tryRetrieve looks up with a newly built Pair, so a hit requires Pairs with equal elements to
   * act as equal keys.
   */
  private static final Map<
          Pair<VectorColumnCalculatorFactory.ResultSetArrayFormat, ContentType>,
          IJdbcArrayToVectorReader>
      FACTORIES = new HashMap<>();

  static {
    // The JDBC readers are built with THROW for arrays holding only nulls. One reader instance per
    // pair is returned to every caller that asks for it.
    FACTORIES.put(
        new Pair(
            VectorColumnCalculatorFactory.ResultSetArrayFormat.JDBC_ARRAY,
            ContentType.DOUBLE_ARRAY),
        new JdbcDoubleArrayReader(JdbcReaderUtils.ArrayWithOnlyNullBehavior.THROW));
    FACTORIES.put(
        new Pair(
            VectorColumnCalculatorFactory.ResultSetArrayFormat.JDBC_ARRAY,
            ContentType.FLOAT_ARRAY),
        new JdbcFloatArrayReader(JdbcReaderUtils.ArrayWithOnlyNullBehavior.THROW));
    FACTORIES.put(
        new Pair(
            VectorColumnCalculatorFactory.ResultSetArrayFormat.JDBC_ARRAY,
            ContentType.INTEGER_ARRAY),
        new JdbcIntegerArrayReader(JdbcReaderUtils.ArrayWithOnlyNullBehavior.THROW));
    FACTORIES.put(
        new Pair(
            VectorColumnCalculatorFactory.ResultSetArrayFormat.JDBC_ARRAY,
            ContentType.LONG_ARRAY),
        new JdbcLongArrayReader(JdbcReaderUtils.ArrayWithOnlyNullBehavior.THROW));
    // The JSON readers take no null-only behaviour argument.
    FACTORIES.put(
        new Pair(VectorColumnCalculatorFactory.ResultSetArrayFormat.JSON, ContentType.DOUBLE_ARRAY),
        new JsonDoubleArrayReader());
    FACTORIES.put(
        new Pair(VectorColumnCalculatorFactory.ResultSetArrayFormat.JSON, ContentType.FLOAT_ARRAY),
        new JsonFloatArrayReader());
    FACTORIES.put(
        new Pair(
            VectorColumnCalculatorFactory.ResultSetArrayFormat.JSON, ContentType.INTEGER_ARRAY),
        new JsonIntegerArrayReader());
    FACTORIES.put(
        new Pair(VectorColumnCalculatorFactory.ResultSetArrayFormat.JSON, ContentType.LONG_ARRAY),
        new JsonLongArrayReader());
  }

  public static @Nullable IJdbcArrayToVectorReader tryRetrieve(
      final VectorColumnCalculatorFactory.ResultSetArrayFormat resultWrapperFormat,
      final ContentType resultElementFormat) {

    // For example, (JSON, LONG_ARRAY) returns the JsonLongArrayReader, while a pair with any other
    // content type returns null.
    return FACTORIES.get(new Pair(resultWrapperFormat, resultElementFormat));
  }
}
