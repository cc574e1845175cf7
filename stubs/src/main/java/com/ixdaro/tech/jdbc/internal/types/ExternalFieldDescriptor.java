/* Stand-in for the core library's JDBC field descriptions: the real class is not in this project. */
package com.ixdaro.tech.jdbc.internal.types;

import java.sql.JDBCType;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import lombok.Value;

/** A column of a database as JDBC describes it. */
@Value
public class ExternalFieldDescriptor {

	JDBCType jdbcType;

	String typeName;

	int precision;

	int scale;

	boolean nullable;

	/** @return the description of a column of a query result, by 1-based position */
	public static ExternalFieldDescriptor fromQueryMetadata(final ResultSetMetaData metadata, final int column) throws SQLException {
		return new ExternalFieldDescriptor(
				JDBCType.valueOf(metadata.getColumnType(column)),
				metadata.getColumnTypeName(column),
				metadata.getPrecision(column),
				metadata.getScale(column),
				metadata.isNullable(column) != ResultSetMetaData.columnNoNulls);
	}
}
